/*
 * Renders each TriviaRow as a trivia_row view whose name, result mark, annotation and leading
 * prefix icon depend on the row's answered, correct, isResults and selected flags. getView
 * inflates a fresh row for each position and sets the result mark, then the prefix, then lets
 * selected override the prefix. It then indents the row by tabs and forwards taps to TriviaInt
 * with the row's position. The mark's color and icon, and the annotation, change only when
 * isResults is true.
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
import com.jalvevan.amplia.beans.TriviaRow

import info.androidhive.fontawesome.FontTextView

class TriviaRowAdapter(context: Context, private val values:  ArrayList<TriviaRow>, private val sInt: TriviaInt) :
    ArrayAdapter<TriviaRow>(
        context, R.layout.trivia_row, values) {

    /**
     * Callback for the hosting screen; viewDetail receives the index into values of the tapped
     * row.
     */
    interface TriviaInt {
        fun viewDetail(position: Int)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.trivia_row, parent, false)
        val trivia = rowView.findViewById<TextView>(R.id.trivia_row_trivia)
        val check = rowView.findViewById<FontTextView>(R.id.trivia_row_answered)
        val annotation = rowView.findViewById<TextView>(R.id.trivia_row_annotation)
        val prefix = rowView.findViewById<FontTextView>(R.id.trivia_row_prefix)

        trivia.text = values[position].name
        // Answered rows show the mark. In results mode it becomes a green check for a correct
        // answer or a red cross for a wrong one, and the annotation is hidden.
        if (values[position].answered && values[position].correct) {
            check.visibility = View.VISIBLE
            if (values[position].isResults) {
                annotation.visibility = View.GONE
                check.setTextColor(context.resources.getColor(R.color.ampliaGreen, context.theme))
                check.setText(R.string.fa_check_solid)
                check.visibility = View.VISIBLE
            }
        } else if (values[position].answered && !values[position].correct) {
            check.visibility = View.VISIBLE
            if (values[position].isResults) {
                annotation.visibility = View.GONE
                check.setTextColor(context.resources.getColor(R.color.ampliaRed, context.theme))
                check.setText(R.string.fa_times_solid)
                check.visibility = View.VISIBLE
            }
        } else if (!values[position].answered && values[position].correct) {
            if (values[position].isResults) {
                check.visibility = View.GONE
                annotation.visibility = View.VISIBLE
                annotation.text = "correct answer"
            }
        }
        // In results mode the prefix is a solid check circle for correct options and an empty
        // circle otherwise, both green.
        if (values[position].isResults) {
            if (values[position].correct) {
                prefix.setTextColor(context.resources.getColor(R.color.ampliaGreen, context.theme))
                prefix.setText(R.string.fa_check_circle_solid)
                prefix.visibility = View.VISIBLE
            } else {
                prefix.setTextColor(context.resources.getColor(R.color.ampliaGreen, context.theme))
                prefix.setText(R.string.fa_circle)
                prefix.visibility = View.VISIBLE
            }
        }
        // Runs last for the prefix, so a selected row shows the solid check circle whatever the
        // results branch set.
        if (values[position].selected) {
            prefix.setTextColor(context.resources.getColor(R.color.ampliaGreen, context.theme))
            prefix.setText(R.string.fa_check_circle_solid)
            prefix.visibility = View.VISIBLE
        }
        val layoutParams = trivia.layoutParams as ConstraintLayout.LayoutParams
        // Margins are in pixels: tabs = 3 gives a left margin of 8 + 21 = 29. Rows with no tabs
        // keep their layout margins and center their text instead.
        if (values[position].tabs > 0) {
            layoutParams.topMargin = 8
            layoutParams.bottomMargin = 8
            layoutParams.leftMargin = (8 + (values[position].tabs * 7))
            layoutParams.rightMargin = 8
        } else {
            trivia.textAlignment  = View.TEXT_ALIGNMENT_CENTER
        }
        trivia.layoutParams = layoutParams
        if (values[position].name == "Submit") {
            trivia.setTextColor(context.resources.getColor(R.color.ampliaGreen, context.theme))

        }
        rowView.setOnClickListener {
            sInt.viewDetail(position)
        }
        return rowView
    }


}
