/*
 * Renders each SurveyRow as a survey_row view whose name text, status icon and indentation follow
 * the row's flags. getView inflates a fresh row for each position and picks the icon from
 * isAnswer, answered and selected, in that order, so a later rule can override an earlier one. It
 * then indents the row by tabs and reports taps through the SurveyInt callback with the row
 * position.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvevan.amplia.R
import com.jalvevan.amplia.beans.SurveyRow

import info.androidhive.fontawesome.FontTextView

class SurveyRowAdapter(context: Context, private val values:  ArrayList<SurveyRow>, private val sInt: SurveyInt) :
    ArrayAdapter<SurveyRow>(
        context, R.layout.survey_row, values) {

    /**
     * Implemented by the owner of the list; viewDetail receives the index into values of the
     * tapped row.
     */
    interface SurveyInt {
        fun viewDetail(position: Int)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.survey_row, parent, false)
        val surTV = rowView.findViewById<TextView>(R.id.survey_row_survey)
        val ansTV = rowView.findViewById<TextView>(R.id.survey_row_answered)
        val ftTV = rowView.findViewById<FontTextView>(R.id.survey_row_checkmark)

        surTV.text = values[position].name
        // Answer rows show a checked or empty circle icon and hide the answered label; other rows
        // hide the icon and show the label only when answered.
        if (values[position].isAnswer) {
            ansTV.visibility = View.GONE
            if (values[position].answered) {
                ftTV.setText(R.string.fa_check_circle)
                ftTV.visibility = View.VISIBLE
            } else {
                ftTV.setText(R.string.fa_circle)
                ftTV.visibility = View.VISIBLE
            }
        } else {
            ftTV.visibility = View.GONE
            ansTV.visibility = View.GONE
            if (values[position].answered) {
                ansTV.visibility = View.VISIBLE
            }

        }
        // Applied after the branch above, so a selected row shows the checked icon even when it is
        // not an answer row.
        if (values[position].selected) {
            ftTV.setText(R.string.fa_check_circle)
            ftTV.visibility = View.VISIBLE
        }
        val layoutParams = surTV.layoutParams as ConstraintLayout.LayoutParams
        // Margins are in pixels and each tab adds 7, so tabs = 2 gives a left margin of 8 + 14 =
        // 22. Rows with no tabs keep their layout margins and center their text instead.
        if (values[position].tabs > 0) {
            layoutParams.topMargin = 8
            layoutParams.bottomMargin = 8
            layoutParams.leftMargin = (8 + (values[position].tabs * 7))
            layoutParams.rightMargin = 8
        } else {
            surTV.textAlignment  = View.TEXT_ALIGNMENT_CENTER
        }
        surTV.layoutParams = layoutParams
        // An exact, case-sensitive match on the name turns that row's text green.
        if (values[position].name == "Submit") {
            surTV.setTextColor(context.resources.getColor(R.color.ampliaGreen, context.theme))

        }
        rowView.setOnClickListener {
            sInt.viewDetail(position)
        }
        return rowView
    }


}
