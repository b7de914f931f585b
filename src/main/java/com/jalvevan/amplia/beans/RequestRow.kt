package com.jalvevan.amplia.beans

import java.util.Date

/**
 * RequestService passes a row to RequestServiceDetail as Jackson JSON, which reads it back by these
 * property names. incidentDate must be assigned before the row is shown or written; the strings
 * default to "" because caseType and the description fields are only set for JSON descriptions.
 */
class RequestRow {
    lateinit var incidentDate: Date
    var createdon = 0L
    var requestStatus = ""
    var ownerDomainname = ""
    var caseType = ""
    var serviceName = ""
    var contactTime = ""
    var contactMethod = ""
}
