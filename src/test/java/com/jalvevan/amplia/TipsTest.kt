/*
 * Opens the tips screen and checks its expandable list: four question headers, and one header
 * that, once expanded, shows its answer beneath it.
 */
package com.jalvevan.amplia

import android.widget.ExpandableListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TipsTest : Screens() {
    @Test
    fun showsDecodedQuestionsThatExpandToTheirAnswers() {
        val main = login()
        drawer(main, R.id.tips_and_tricks)
        assertEquals(R.id.TTs, destination(main))
        val tips = main.findViewById<ExpandableListView>(R.id.tats_list)
        waitFor("tips") { tips.expandableListAdapter != null }
        val flat = tips.adapter
        assertEquals(listOf("How do I restart my modem?", "Why is my Wi-Fi slower in some rooms?", "How can I pay my bill?",
            "¿Cómo cambio la contraseña del Wi-Fi?"), (0 until flat.count).map { text(flat.getView(it, null, tips), R.id.lblListHeader) })
        // Clicking flat position 1 expands group 1. Its child then takes flat position 2, and the
        // following groups move down by one.
        tips.performItemClick(flat.getView(1, null, tips), 1, flat.getItemId(1))
        assertTrue(tips.isGroupExpanded(1))
        assertEquals("Walls & floors weaken the signal. Place the router in a central, high spot away from microwaves.",
            text(flat.getView(2, null, tips), R.id.lblListItem))
        val f = shown(main)
        back(main)
        assertFalse(adsQueued(f))
    }
}
