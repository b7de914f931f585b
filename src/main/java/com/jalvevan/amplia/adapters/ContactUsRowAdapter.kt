/*
 * Lists support incidents with their date, status and case type. getView inflates a new
 * incident_row view for each position. A tap anywhere on the row sends its position to the
 * ContactUsInt callback, which the screen uses to open the detail view.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.IncidentRow
import java.text.DateFormat

/**
 * The base adapter is given bill_row as its resource. getView builds the rows from incident_row
 * instead.
 */
class ContactUsRowAdapter(context: Context, private val values: ArrayList<IncidentRow>, private val ctusInt: ContactUsInt): ArrayAdapter<IncidentRow>(context, R.layout.bill_row, values) {
    interface ContactUsInt{
        fun displayDetail(position: Int)
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.incident_row, parent, false)
        // The whole row is the click target. The position captured here is the index into values.
        view.setOnClickListener {
            ctusInt.displayDetail(position)
        }
        val date=view.findViewById<TextView>(R.id.incident_row_date)
        val status=view.findViewById<TextView>(R.id.incident_row_status)
        val caseType=view.findViewById<TextView>(R.id.incident_row_case_type)

        // Uses the device's default locale and the default date-time style, so the text changes
        // with the system language.
        date.text = DateFormat.getDateTimeInstance().format(values[position].incidentDate)
        // The status id is shown exactly as stored, with no lookup to a label.
        status.text = values[position].caseStatusId
        caseType.text = values[position].caseType

        return view
    }
}
