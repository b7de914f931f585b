package com.jalvevan.amplia.beans

/**
 * Callers set the fields with setEnabled, setOff and setType and read them as isEnabled, isOff and
 * type, so the setters are plain functions beside read-only properties.
 */
class NotificationSettingRow {
    private var enabled = false
    private var off = false
    private var typeName: String? = null

    val isEnabled: Boolean
        get() = enabled
    val isOff: Boolean
        get() = off
    val type: String?
        get() = typeName

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setOff(off: Boolean) {
        this.off = off
    }

    fun setType(type: String?) {
        typeName = type
    }
}
