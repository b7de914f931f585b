/*
 * Lists service requests with their date, service name and status. getView inflates a new
 * request_service_row view for each position. A tap on the row sends that position to the
 * RequestServiceInt callback.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.RequestRow
import java.text.DateFormat

/**
 * Lists service requests. Tapping a row reports its position through rsInt.
 */
class RequestRowAdapter(context: Context, private val values: ArrayList<RequestRow>, private val rsInt: RequestServiceInt): ArrayAdapter<RequestRow>(context, R.layout.bill_row, values) {
    /**
     * Callback that receives the index of the tapped request within values.
     */
    interface RequestServiceInt{
        fun displayDetail(position: Int)
    }
    /**
     * The base adapter is given bill_row as its resource. The rows actually shown come from
     * request_service_row, inflated here.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.request_service_row, parent, false)
        view.setOnClickListener {
            rsInt.displayDetail(position)
        }
        // All three views are used as non-null, so request_service_row must define each id or
        // setting the text throws.
        val date=view.findViewById<TextView>(R.id.request_service_row_date)
        val name=view.findViewById<TextView>(R.id.request_service_row_service)
        val requestStatus=view.findViewById<TextView>(R.id.request_service_row_status)

        // Uses the default locale's date-time format, so the same request shows differently on
        // devices with other language settings.
        date.text = DateFormat.getDateTimeInstance().format(values[position].incidentDate)
        // The status is shown exactly as stored, with no mapping to a label.
        requestStatus.text = values[position].requestStatus
        name.text = values[position].serviceName

        return view
    }
}
