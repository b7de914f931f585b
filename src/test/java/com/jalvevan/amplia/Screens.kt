package com.jalvevan.amplia

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

/** Helpers for tests that walk the app's screens: menu rows, drawer items, list rows, spinners, dialogs. */
abstract class Screens : AppTest() {
    fun drawer(main: MainActivity, id: Int) {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navigationView).menu.findItem(id))
        settle()
    }

    fun back(main: MainActivity) {
        main.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** The rows the list's adapter builds, once it holds at least [min]. */
    fun rows(main: MainActivity, id: Int, min: Int = 1): List<View> {
        val list = main.findViewById<ListView>(id)
        waitFor("$min rows") { list.adapter.count >= min }
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    /** Opens menu row [label]'s list [id] and its row [row]: once left, neither screen has an ad run queued. */
    fun listAndDetailStopTheirAdsWhenLeft(label: String, id: Int, row: Int) {
        val main = login()
        menu(main, label)
        rows(main, id)
        val list = shown(main)
        tap(main, id, row)
        val detail = shown(main)
        assertFalse(adsQueued(list))
        back(main)
        assertFalse(adsQueued(detail))
        back(main)
        assertFalse(adsQueued(list))
    }

    /**
     * Opens drawer item [item]'s first entry in list [id] (at least [min] rows), goes to the tips and
     * back: [detail] reloads (its bar [pbar] hides again) and lists each row once, as before.
     */
    fun detailShownAgainListsEachRowOnce(item: Int, id: Int, min: Int, detail: Int, pbar: Int) {
        val main = login()
        drawer(main, item)
        tap(main, id, 0)
        val before = rows(main, id, min).map(::seen)
        drawer(main, R.id.tips_and_tricks)
        back(main)
        assertEquals(detail, destination(main))
        waitFor("reloaded") { main.findViewById<ProgressBar>(pbar).visibility == View.GONE }
        assertEquals(before, rows(main, id).map(::seen))
    }

    fun tap(main: MainActivity, id: Int, vararg positions: Int) = positions.forEach { rows(main, id)[it].performClick(); settle(100) }

    fun text(main: MainActivity, id: Int): String = main.findViewById<TextView>(id).text.toString()

    /** The visible texts of a row, e.g. "●/Satisfied". */
    fun seen(row: View): String = (0 until (row as ViewGroup).childCount).map { row.getChildAt(it) }
        .filter { it is TextView && it.visibility == View.VISIBLE }.joinToString("/") { (it as TextView).text }

    fun pick(main: MainActivity, id: Int, item: String) {
        val s = main.findViewById<Spinner>(id)
        waitFor("$item in spinner") { (0 until s.count).any { s.getItemAtPosition(it) == item } }
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == item })
        settle(100)
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    fun dialogText(): String = dialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
    fun dialogOk() { dialog()!!.findViewById<View>(android.R.id.button1).performClick(); settle() }

    /** Clicks [id] and returns the message of the dialog it shows (dismissing it), or null. */
    fun submit(main: MainActivity, id: Int): String? {
        click(main, id)
        settle(100)
        return dialog()?.let { dialogText().also { dialogOk() } }
    }

    /** Makes the MSDSS list call [id] answer with [extra] cases after the account's own. */
    fun withCases(id: String, vararg extra: ObjectNode) {
        val real = api.ids["MSDSS"]!![id]!!
        api.ids["MSDSS"]!![id] = { r -> real(r).also { (it["incidentDTO"] as ArrayNode).addAll(extra.toList()) } }
    }

    fun case(at: String, type: String, title: String, description: String, status: Int = 1, caseType: String = "Technical support") =
        api.obj("createdon" to Instant.parse(at).toEpochMilli(), "caseTypeId" to type, "caseTitle" to title,
            "caseType" to caseType, "caseStatusId" to status, "description" to description, "ownerDomainname" to "AMPLIA\\x")
}
