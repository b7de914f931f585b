/*
 * Feeds an expandable list in which each header string is a group and its children are the strings
 * stored under that header in the map. Group and child lookups first index _listDataHeader and
 * then use the header text as the map key, so every header must have an entry in _listDataChild or
 * the !! throws. A view the list passes back is reused, and otherwise one is inflated from
 * tt_question or tt_answer. Group headers swap their background and text colors when expanded.
 */
package com.jalvevan.amplia.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.jalvevan.amplia.R

class TTRowAdapter(private val _context: Context,
                            private val _listDataHeader: ArrayList<String>, // header titles
                            private val _listDataChild: HashMap<String, ArrayList<String>> // child data in format of header title, child title
): BaseExpandableListAdapter() {

    private val TAG = "amplia-TTROWADAPTER"

    override fun getChild(groupPosition: Int, childPosititon: Int): Any {
        return this._listDataChild[this._listDataHeader[groupPosition]]!!
            .get(childPosititon)
    }

    /**
     * Ids are only positions; because hasStableIds returns false, the list does not rely on them
     * across data changes.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        // Shadows the parameter so it can hold either the recycled view or a newly inflated one.
        var convertView = convertView
        val childText = getChild(groupPosition, childPosition) as String
        if (convertView == null) {
            val infalInflater =
                this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = infalInflater.inflate(R.layout.tt_answer, null)
        }
        val txtListChild = convertView!!.findViewById<TextView>(R.id.lblListItem)
        txtListChild.text = childText
        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return this._listDataChild[this._listDataHeader[groupPosition]]!!
            .size
    }

    override fun getGroup(groupPosition: Int): Any {
        return this._listDataHeader[groupPosition]
    }

    override fun getGroupCount(): Int {
        return this._listDataHeader.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val headerTitle = getGroup(groupPosition) as String
        if (convertView == null) {
            val infalInflater =
                this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = infalInflater.inflate(R.layout.tt_question, null)
        }
        val lblListHeader = convertView!!.findViewById<TextView>(R.id.lblListHeader)
        lblListHeader.text = headerTitle
        // Expanded headers get the color as background with white text, and collapsed ones reverse
        // the pair. Both branches set both colors, so a recycled header never keeps the other
        // state's look.
        if(isExpanded){
            lblListHeader.setBackgroundColor(Color.parseColor("#47ED3E"))
            lblListHeader.setTextColor(Color.WHITE)
        }
        else{
            lblListHeader.setBackgroundColor(Color.WHITE)
            lblListHeader.setTextColor(Color.parseColor("#47ED3E"))
        }
        return convertView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Returning true lets taps on child rows reach the list's child click listener.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
