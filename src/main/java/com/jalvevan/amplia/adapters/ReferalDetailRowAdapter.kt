/*
 * Shows a referral's details as title and value pairs. getView inflates a new referral_detail_row
 * for each position and copies both strings into it. No click handling is attached.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.ReferalDetailRow

/**
 * The caller passes in the list, and the adapter reads it at display time.
 */
class ReferalDetailRowAdapter(context: Context, private val values: ArrayList<ReferalDetailRow>): ArrayAdapter<ReferalDetailRow>(context, R.layout.referral_detail_row, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.referral_detail_row, parent, false)
        // Both views are used as non-null, so the layout must contain both ids or this throws.
        val title=view.findViewById<TextView>(R.id.referral_detail_row_title)
        val value=view.findViewById<TextView>(R.id.referral_detail_row_value)

        // Empty strings show blank cells. The row still appears in the list.
        title.text = values[position].title
        value.text = values[position].value

        return view
    }
}
