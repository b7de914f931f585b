/*
 * Tests of the notifications list, its detail screen and the notification settings screen reached
 * from MainActivity. The list loads pages as the user scrolls: 10 rows first, then 14 after a
 * scroll to the end. Opening the list clears posted system notifications. scrollToEnd imitates a
 * fling by selecting the last row and then calling the fragment's own scroll listener with
 * SCROLL_STATE_IDLE, the event that asks for the next page. The settings test wraps one api route
 * so the toggle's answer also carries disabled types, then checks which rows and switch states the
 * screen keeps.
 */
package com.jalvevan.amplia

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 12-13: notifications with paging and detail; notification settings. */
class NotificationsTest : MainTest() {
    /** Scrolls the list to its last row and lets the scroll end there, as a fling would. */
    private fun scrollToEnd(main: MainActivity) {
        val list = view(main).findViewById<ListView>(R.id.my_notifications_list)
        // setSelection alone never reports a scroll state, so the listener is called by hand
        // below.
        list.setSelection(list.count - 1)
        // Idling first lets the list lay out the selection before the listener learns that the
        // scroll ended.
        shadowOf(Looper.getMainLooper()).idle()
        (shown(main) as AbsListView.OnScrollListener).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    /**
     * count is null while the list's screen is not shown, so waitFor checks on it stay false until
     * it appears.
     */
    private fun count(main: MainActivity) = view(main).findViewById<ListView>(R.id.my_notifications_list)?.count

    @Test
    fun notificationsAreMarkedReadPagedOpenedAndTurnGreen() {
        launch()
        val main = login()
        push("Billing", "Your bill is ready", "1")
        waitFor("unread colours") { bellColor(main) == red }
        click(main, R.id.toolbar_bell)
        // The first page holds 10 rows.
        waitFor("first page") { count(main) == 10 }
        // Opening the list must cancel the system notification the push posted.
        assertTrue(shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
        scrollToEnd(main)
        // 14 is the 10 rows of the first page plus the 4 of the second.
        waitFor("second page") { count(main) == 14 }
        // Rows are drawn before leaving the list so the detail screen's texts can be compared with
        // row 0.
        val rows = rows(main, R.id.my_notifications_list)
        val list = shown(main)
        view(main).findViewById<ListView>(R.id.my_notifications_list).performItemClick(null, 0, 0)
        settle()
        assertEquals(R.id.NotificationDetail, destination(main))
        assertFalse(adsQueued(list))
        val detail = shown(main)
        assertEquals(texts(rows, R.id.notification_messageType)[0], view(main).findViewById<TextView>(R.id.notdetail_title).text.toString())
        assertEquals(texts(rows, R.id.notification_message)[0], view(main).findViewById<TextView>(R.id.notifdetail_message).text.toString())
        // The detail date only has to begin with the row's date, so it may carry more text after
        // it.
        assertTrue(view(main).findViewById<TextView>(R.id.notifdetail_date).text.startsWith(texts(rows, R.id.notification_date)[0]))
        main.onBackPressed()
        settle(1000)
        assertFalse(adsQueued(detail))
        // Back on the list, which refetches its last page: no row twice.
        assertEquals(14, count(main))
        main.onBackPressed()
        assertEquals(R.id.MainScreen, destination(main))
        assertFalse(adsQueued(list))
        // Viewing the list marks entries read, so after the inbox refetch both icons turn green.
        waitFor("no unread colours") { bellColor(main) == green && drawerColor(main) == green }
    }

    private fun switches(main: MainActivity) = rows(main, R.id.notifications_prefs_list).map { it.findViewById<Switch>(R.id.notification_settings_switch) }

    @Test
    fun settingsListEnabledTypesShowPrefsAndToggle() {
        // The toggle's reply lists disabled types too; the screen still lists only enabled ones.
        val ss2 = api.ids["ampliaSS2"]!!
        // The original route is kept and called inside the wrapper so its answers are otherwise
        // unchanged.
        val prefs = ss2["notificationPrefs"]!!
        // Whenever the reply has types, they are replaced by the full notificationTypes list,
        // which includes disabled types.
        ss2["notificationPrefs"] = { r -> prefs(r).also { if (it.has("types")) (it as ObjectNode).replace("types", ss2["notificationTypes"]!!(r)["types"]) } }
        val main = login()
        drawer(main, R.id.my_notifications)
        click(view(main), R.id.notification_settings)
        assertEquals(R.id.NotificationSettings, destination(main))
        // Five switches, one for each enabled type.
        waitFor("types") { switches(main).size == 5 }
        assertEquals(listOf("Billing", "Payment", "Outage", "Service", "Promotion"),
            texts(rows(main, R.id.notifications_prefs_list), R.id.notification_settings_type))
        // Promotion starts switched off and the other four on.
        waitFor("prefs") { switches(main).map { it.isChecked } == listOf(true, true, true, true, false) }
        // Each performClick sends a change, and its result is awaited before the next one.
        switches(main)[0].performClick()
        waitFor("Billing off") { switches(main).map { it.isChecked } == listOf(false, true, true, true, false) }
        switches(main)[4].performClick()
        waitFor("Promotion on") { switches(main).map { it.isChecked } == listOf(false, true, true, true, true) }
        // With Billing switched off and Promotion switched on, prefs names Billing alone, so the
        // stored list holds the types that are switched off.
        assertEquals("[{\"type\":\"Billing\"}]", post("ampliaSS2", "id" to "notificationPrefs")["prefs"].toString())
        val settings = shown(main)
        main.onBackPressed()
        settle()
        // Leaving settings must leave no ad work queued on that fragment.
        assertFalse(adsQueued(settings))
    }
}
