/*
 * Lists bills as a month, a dollar total and a Download link. getView inflates a new bill_row for
 * each position. Tapping the link passes only the row position to the ViewBillInt callback, so the
 * screen looks up the bill itself.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.BillRow

class BillRowAdapter(context: Context, private val values: ArrayList<BillRow>, private val vbInt: ViewBillInt): ArrayAdapter<BillRow>(context, R.layout.bill_row, values) {
    /**
     * The screen receives a row index into the same list this adapter holds.
     */
    interface ViewBillInt{
        fun viewBill(position: Int)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.bill_row, parent, false)
        val month=view.findViewById<TextView>(R.id.bill_row_month)
        val total=view.findViewById<TextView>(R.id.bill_row_total)
        val link=view.findViewById<TextView>(R.id.bill_row_link)
        link.text="Download"

        month?.text = values[position].month
        // The total is joined to "$" as it stands, with no rounding or grouping applied.
        total?.text="$" + values[position].total
        // Only the Download link is clickable. A tap elsewhere on the row does nothing.
        link.setOnClickListener {
            vbInt.viewBill(position)
        }
        return view
    }
}
