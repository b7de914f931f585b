/*
 * Checks both ways into the app. A launch without a session shows the welcome screen, whose login
 * button starts the Login activity. A logged-in main activity starts on the main screen with a
 * six-item drawer menu.
 */
package com.jalvevan.amplia

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun launcherWithoutSessionOffersLogIn() {
        val welcome = launch()
        assertTrue(welcome is Welcome)
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.loginButton).visibility)
        click(welcome, R.id.loginButton)
        // Robolectric records started intents instead of running them, so the next started
        // activity's class name shows where the button leads.
        assertEquals(Login::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainActivityOpensWithDrawerMenuAndStartDestination() {
        val main = login()
        assertEquals(R.id.MainScreen, destination(main))
        assertTrue(main.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        assertEquals(6, menu.size())
        assertEquals("My notifications", menu.findItem(R.id.my_notifications).title.toString())
    }
}
