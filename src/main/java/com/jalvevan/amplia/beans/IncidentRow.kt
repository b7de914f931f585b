/*
 * Holds one incident's date and case fields; each must be assigned before being read.
 */
package com.jalvevan.amplia.beans

import java.util.Date

class IncidentRow {
    lateinit var incidentDate: Date
    lateinit var caseQuery: String
    lateinit var caseStatusId: String
    lateinit var caseType: String
}
