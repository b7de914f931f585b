/*
 * Shows one switch per notification setting. getView inflates a new row, labels it with the
 * setting type, and sets the switch from the row's isOff flag. Each toggle is sent to the NRInt
 * callback with the position and the new state. The adapter never updates values itself, so the
 * callback owns that change.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Switch
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.NotificationSettingRow

class NotificationSettingsRowAdapter(context: Context, private val values: List<NotificationSettingRow>, private val _nint: NRInt): ArrayAdapter<NotificationSettingRow>(context, R.layout.notification_settings_row, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.notification_settings_row, parent, false)
        val type = view.findViewById<TextView>(R.id.notification_settings_type)
        val switch = view.findViewById<Switch>(R.id.notification_settings_switch)
        type.text = values[position].type

        // The flag is inverted: isOff true shows an unchecked switch, and false shows a checked
        // one.
        switch.isChecked = !values[position].isOff

        // The listener is attached after isChecked is set. Setting the initial state therefore
        // does not trigger a switchChanged call for every row shown.
        switch.setOnCheckedChangeListener { _, isChecked ->
            _nint.switchChanged(position, isChecked)
        }
        return view
    }

    /**
     * Callback that receives the row index and the switch's new checked state.
     */
    interface NRInt{
        fun switchChanged(position: Int, checked: Boolean)
    }
}
