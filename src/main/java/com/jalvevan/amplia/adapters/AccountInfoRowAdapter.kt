/*
 * Shows each AccountInfoRow as a field name and value, with an Edit command on the contact rows
 * only. getView builds a new account_info_row view on every call and does not reuse convertView.
 * It fills that view from values at the given position. Edit taps go back to the screen through
 * the AcctInfoInt callback passed in at construction.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.AccountInfoRow

class AccountInfoRowAdapter(context: Context, private val values: ArrayList<AccountInfoRow>, private val aiInt: AcctInfoInt): ArrayAdapter<AccountInfoRow>(context, R.layout.account_info_row, values) {
    /**
     * Callback the hosting screen implements to handle an edit request for a contact row.
     */
    interface AcctInfoInt{
        fun editPhone(fieldName: String?,fieldValue: String?)
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view= inflater.inflate(R.layout.account_info_row, parent, false)
        val fieldName=view.findViewById<TextView>(R.id.ai_fieldName)
        val fieldData=view.findViewById<TextView>(R.id.ai_fieldData)
        val command=view.findViewById<TextView>(R.id.ai_command)


        fieldName?.text = values[position].fieldName
        fieldData?.text = values[position].fieldData

        // Only the contact rows can be edited
        if(values[position].fieldName == "Primary contact" || values[position].fieldName == "Secondary contact"){
            // The label must match one of the two strings exactly. A row labelled "Address" or
            // "primary contact" takes the else branch, and its command is removed from the layout.
            command.text="Edit"
            command.setOnClickListener {
                // This reads values[position] when the tap happens, not when the row was built. If
                // the list changed in between, the callback receives whatever entry is at that
                // index by then.
                aiInt.editPhone(values[position].fieldName, values[position].fieldData)
            }
        } else {
            command.visibility=View.GONE
        }
        return view
    }
}
