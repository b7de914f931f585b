/*
 * Lists referrals with their date, status and name. getView inflates a new referral_row for each
 * position. A tap on the row sends its position to the ReferalInt callback so the screen can open
 * that referral.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.ReferalRow
import java.text.DateFormat

class ReferalRowAdapter(context: Context, private val values: ArrayList<ReferalRow>, private val rInt: ReferalInt): ArrayAdapter<ReferalRow>(context, R.layout.referral_row, values) {
    /**
     * The screen implements this callback to open the detail view for a tapped row index.
     */
    interface ReferalInt{ fun displayDetail(position: Int)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.referral_row, parent, false)
        // The whole row is clickable. The index it reports refers to values as it stands when the
        // tap happens.
        view.setOnClickListener {
            rInt.displayDetail(position)
        }
        val date=view.findViewById<TextView>(R.id.referral_row_date)
        val status=view.findViewById<TextView>(R.id.referral_row_status)
        val name=view.findViewById<TextView>(R.id.referral_row_name)

        // incidentDate is formatted with the default locale's date-time style. The field named
        // incidentDate holds the referral's date.
        date.text = DateFormat.getDateTimeInstance().format(values[position].incidentDate)
        status.text = values[position].status
        name.text = values[position].name

        return view
    }
}
