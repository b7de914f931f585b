/*
 * Robolectric tests of what MainActivity shows after login: the greeting, ads, menu rows and bell,
 * the push token lookup, a push message and log out. Each test logs in, drives views directly,
 * then polls with waitFor until background requests have updated the UI. settle and idleFor run
 * pending main-looper work. Server-side state on api, such as users, session tokens and inbox read
 * flags, is read or changed through post or api.answer inside synchronized(api), as in the other
 * calls here.
 */
package com.jalvevan.amplia

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Jobs 6-9: the main screen, the push token, push messages, log out. */
class MainScreenTest : MainTest() {
    @Test
    fun mainScreenGreetsShowsAdsOpensEveryMenuRowAndBell() {
        // Ads live in a static list on BaseActivity, so it is emptied first; otherwise ads left
        // from an earlier test would meet the count of three at once.
        BaseActivity.ads.clear()
        val main = login()
        assertEquals("Welcome Jane", view(main).findViewById<TextView>(R.id.userMarquee).text.toString())
        waitFor("ads downloaded") { BaseActivity.ads.size == 3 }
        // Running one simulated second of delayed main-looper work lets the first ad image reach
        // the advertising view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotNull(view(main).findViewById<ImageView>(R.id.advertising).drawable)
        // Red on the bell and on the drawer icon marks unread inbox entries, and green marks none,
        // as the push test below shows by marking all read.
        waitFor("unread colours") { bellColor(main) == red }
        assertEquals(red, drawerColor(main))
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        // The home fragment is kept so adsQueued can check that each trip away from home leaves no
        // ad work queued on it.
        val home = shown(main)
        // Row i of menuList must open the i-th destination listed here, so this list keeps the
        // menu's row order; each destination is popped so the next click starts from home.
        listOf(R.id.MakePaymentFAC, R.id.MyPayments, R.id.MyBills, R.id.WiFi, R.id.SmartWiFi, R.id.Referrals,
            R.id.RequestService, R.id.ContactUs).forEachIndexed { i, dest ->
            view(main).findViewById<ListView>(R.id.menuList).performItemClick(null, i, i.toLong())
            assertEquals(dest, destination(main))
            settle(500)
            assertFalse(adsQueued(home))
            nav.popBackStack()
            settle()
        }
        click(main, R.id.toolbar_bell)
        assertEquals(R.id.Notifications, destination(main))
    }

    @Test
    fun pushTokenFailureWithoutPlayServicesIsLoggedNotFatal() {
        val main = login()
        // Without Play services the token request fails; the test waits, with a longer limit of
        // 30, for that failure logged under the MAINSCREEN tag.
        waitFor("token task logged", 30) {
            ShadowLog.getLogsForTag("amplia-MAINSCREEN").any { it.msg == "getInstanceId failed" }
        }
        assertEquals(R.id.MainScreen, destination(main))
        // The failed lookup sends no token, so the user record gets no mobileToken.
        assertNull(api.users["jdoe"]!!.data["mobileToken"])
    }

    @Test
    fun pushMessagePostsNotificationAndRefetchesInbox() {
        launch()
        val main = login()
        waitFor("unread colours") { bellColor(main) == red }
        // Marking everything read directly on api means only a refetch of the inbox after the push
        // can turn the colours green.
        post("updateInbox", "markAllAsRead" to true)
        push("Outage", "Service restored in your area", null)
        // single() requires exactly one posted notification, built from the data message's title
        // and message.
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Outage", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Service restored in your area", posted.extras.getString(Notification.EXTRA_TEXT))
        waitFor("inbox refetched") { bellColor(main) == green && drawerColor(main) == green }
        // The notification's content intent is started as Welcome; once Welcome has checked the
        // session it starts another activity, which must open on Notifications.
        val welcome = start(Welcome::class.java, shadowOf(posted.contentIntent).savedIntent).get()
        waitFor("session checked") { shadowOf(welcome).peekNextStartedActivity() != null }
        assertEquals(R.id.Notifications, destination(follow(welcome)))
    }

    @Test
    fun logoutFromDrawerEndsSessionAndShowsLogin() {
        val main = login()
        // The old token is kept to ask api later, after log out, whether that session still works.
        val token = prefs().getString("token", null)!!
        drawer(main, R.id.logout)
        assertNull(prefs().getString("token", null))
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // The server-side session ends in a background request, so the test waits for the user's
        // token to clear.
        waitFor("session ended") { api.users["jdoe"]!!.token == null }
        assertEquals("loggedoff", synchronized(api) {
            // A request carrying the old token is now answered loggedoff.
            api.answer("getInbox", api.obj("username" to "JDOE", "token" to token))["result"].asText()
        })
    }
}
