/*
 * Lists Smart WiFi devices by serial and shows an icon for the device kind. getView inflates a new
 * smart_wifi_row for each position, sets the serial text, and chooses the drawable from the row's
 * type string.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.SmartWiFiRow

/**
 * The base adapter is given wifi_row as its resource. getView builds the rows from smart_wifi_row
 * instead.
 */
class SmartWiFiRowAdapter(context: Context, private val values: ArrayList<SmartWiFiRow>): ArrayAdapter<SmartWiFiRow>(context, R.layout.wifi_row, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.smart_wifi_row, parent, false)
        // These views are used through ?., so a layout missing either id leaves that part blank
        // instead of throwing.
        val serial=view.findViewById<TextView>(R.id.smart_wifi_entry)
        val img=view.findViewById<ImageView>(R.id.smart_wifi_row_img)

        serial?.text = values[position].serial

        // Only the exact string "AccessPoint" gets the tethering icon. Any other type, or a
        // differently cased value such as "accesspoint", shows the router icon.
        if(values[position].type == "AccessPoint"){
            img?.setImageResource(R.drawable.wifi_tethering_24px)
        }else{
            img?.setImageResource(R.drawable.router_24px)
        }
        return view
    }
}
