package com.jalvevan.amplia.beans

/**
 * The strings stay null until assigned; scheduledMillis is epoch milliseconds and starts at 0.
 */
class NotificationRow {
    var messageId: String? = null
    var message: String? = null
    var messageType: String? = null
    var scheduledMillis = 0L
}
