/*
 * Lists past payments as a transaction date and a dollar amount. getView inflates a new
 * payment_row for each position. It flips the sign of the stored payment before showing it.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.PaymentRow

class PaymentRowAdapter(context: Context, private val values: ArrayList<PaymentRow>): ArrayAdapter<PaymentRow>(context, R.layout.payment_row, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.payment_row, parent, false)
        val month=view.findViewById<TextView>(R.id.payment_row_month)
        val ammount=view.findViewById<TextView>(R.id.payment_row_ammount)

        // tDate is shown as stored, with no date formatting.
        month?.text = values[position].tDate
        // Payments are stored as negative amounts
        ammount?.text = "$" + values[position].payment*-1

        return view
    }
}
