/*
 * Lists scheduled notifications with their type, message, date and time. getView inflates a new
 * notification_row for each position. It turns the row's scheduledMillis into a Calendar, then
 * formats the date and time separately in the device's default locale.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.NotificationRow
import java.text.DateFormat
import java.util.Calendar

/**
 * The base adapter is given account_info_row as its resource. getView builds the rows from
 * notification_row instead.
 */
class NotificationRowAdapter(context: Context, private val values: ArrayList<NotificationRow>): ArrayAdapter<NotificationRow>(context, R.layout.account_info_row, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.notification_row, parent, false)
        val messageType = view.findViewById<TextView>(R.id.notification_messageType)
        val message = view.findViewById<TextView>(R.id.notification_message)
        val date = view.findViewById<TextView>(R.id.notification_date)
        val time=view.findViewById<TextView>(R.id.notification_time)

        // scheduledMillis is read as milliseconds since the epoch. A value of 0 therefore shows as
        // 1 January 1970, adjusted to the device time zone.
        val cal = Calendar.getInstance()
        cal.timeInMillis=values[position].scheduledMillis

        messageType.text=values[position].messageType
        message.text=values[position].message
        // A new formatter is created for every row. Both use the default locale and style, so the
        // layout of the date and time follows system settings.
        val dateformat= DateFormat.getDateInstance()
        val timeformat= DateFormat.getTimeInstance()

        date.text=dateformat.format(cal.time)
        time.text=timeformat.format(cal.time)
        return view
    }
}
