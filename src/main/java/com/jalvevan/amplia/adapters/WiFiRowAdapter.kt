/*
 * Shows each WiFiRow as a wifi_row view with its ssid and band text and an image. getView inflates
 * a new row for each position and copies the three fields from values[position] into whichever of
 * those views the layout provides.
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
import com.jalvevan.amplia.beans.WiFiRow

class WiFiRowAdapter(context: Context, private val values:  ArrayList<WiFiRow>) :
    ArrayAdapter<WiFiRow>(
        context, R.layout.wifi_row, values
    ) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.wifi_row, parent, false)
        // The null checks let a layout that lacks one of these views skip that field instead of
        // crashing.
        val ssid = rowView.findViewById<TextView>(R.id.wifi_row_ssid)

        val band = rowView.findViewById<TextView>(R.id.wifi_row_band)
        val img = rowView.findViewById<ImageView>(R.id.wifi_row_img)

        if (ssid != null) {
            ssid.text = values[position].ssid
        }
        if (band != null) {
            band.text = values[position].band
        }
        if (img != null) {
            // image is used as a drawable resource id, not as a bitmap or a URL.
            img.setImageResource(values[position].image)
        }

        return rowView
    }
}
