/*
 * Tests the Wi-Fi screens against api routes: the radio list, password change and rename on the
 * update screen, and Smart Wi-Fi's device list and portal. Most tests chain login, radios and
 * update before acting. The private dialog helper reads and dismisses whichever alert the last
 * action raised. Some tests wrap updateWifi to record the progress bar's visibility when the
 * request arrives. radio reads a radio back from api to confirm what was saved.
 */
package com.jalvevan.amplia

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 18-21: manage Wi-Fi, change a Wi-Fi password, rename a network, Smart Wi-Fi. */
class WiFiTest : AppTest() {
    /** Waits for a dialog, dismisses it and returns its message. */
    private fun dialog(): String {
        // The shadow keeps the message after dismiss, so dismissing first leaves no dialog open
        // for the next step while the text can still be returned.
        waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.dismiss()
        return shadowOf(d).message.toString()
    }

    private fun s(id: Int) = context.getString(id)

    private fun loginAs(user: String): MainActivity {
        // The user's forceUpdate flag is set to false in its api data before logging in.
        api.users[user]!!.data.put("forceUpdate", false)
        return login(user)
    }

    /** The WiFi screen's rows once loaded, as their views. */
    private fun radios(main: MainActivity): List<View> {
        // menu opens the screen and returns its view. The rows are built directly from the adapter
        // once it holds at least one.
        val list = menu(main, "Manage your WiFi").findViewById<ListView>(R.id.wifi_list)
        waitFor("radios") { list.adapter.count > 0 }
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    /** WiFi -> tap row [row] -> UpdateWiFi -> [button]. */
    private fun update(main: MainActivity, row: Int, button: Int): View {
        val list = screen(main).findViewById<ListView>(R.id.wifi_list)
        // performItemClick with a null view still fires the list's item listener for that
        // position, which opens UpdateWiFi. The button is then clicked on the newly shown screen,
        // and that screen's view is returned.
        list.performItemClick(null, row, row.toLong())
        click(screen(main), button)
        return screen(main)
    }

    /**
     * Calls getDLOWiFi with the user's current token and takes radio i from "wifi". Tests use it
     * to check the stored data rather than the screen.
     */
    private fun radio(user: String, i: Int) =
        api.answer("getDLOWiFi", api.obj("username" to user, "token" to api.users[user]!!.token))["wifi"][i]

    @Test
    fun wifiListsRadiosWithBandAndStatusAndOpensUpdateWithTheRow() {
        val main = loginAs("newuser")
        val rows = radios(main)
        assertEquals(listOf("Nunez-WiFi Band 2.4Ghz", "Nunez-WiFi-5G Band 5Ghz"),
            rows.map { text(it, R.id.wifi_row_ssid) + " " + text(it, R.id.wifi_row_band) })
        // Icons are compared by resource id: the first radio uses the on-state drawable and the
        // second the plain one.
        assertEquals(listOf(R.drawable.connection_on, R.drawable.connection),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.wifi_row_img).drawable).createdFromResId })
        val wifi = shown(main)
        screen(main).findViewById<ListView>(R.id.wifi_list).performItemClick(null, 1, 1)
        assertEquals(R.id.UpdateWiFi, destination(main))
        settle()
        assertFalse(adsQueued(wifi))
        val args = screen(main).let { shown(main).requireArguments() }
        // The tapped row's SSID and radio value 5 reach UpdateWiFi as its fragment arguments.
        assertEquals("Nunez-WiFi-5G 5", args.getString("ssid") + " " + args.getInt("radio"))
    }

    @Test
    fun wifiWithNoRadiosShowsNoInfo() {
        val main = login("mrivera")
        menu(main, "Manage your WiFi")
        // An account with no radios gets the no_info message in a dialog instead of a list.
        assertEquals(s(R.string.no_info), dialog())
    }

    @Test
    fun matchingPasswordsAreSavedAndUpdatedShows() {
        val main = login()
        radios(main)
        val v = update(main, 0, R.id.chwifi_password)
        val bar = v.findViewById<View>(R.id.pbarChWifi)
        assertEquals(View.GONE, bar.visibility)
        val shown = mutableListOf<Int>()
        val updateWifi = api.routes["updateWifi"]!!
        // The wrapper notes the bar's visibility when the request arrives and then calls the real
        // route.
        api.routes["updateWifi"] = { r -> shown += bar.visibility; updateWifi(r) }
        type(v, R.id.chwifi_pass_1, "tulip-2024")
        type(v, R.id.chwifi_pass_2, "tulip-2024")
        click(v, R.id.chwifi_save)
        assertEquals(s(R.string.password_updated), dialog())
        // The bar was visible during the request and hidden again after the answer arrived.
        assertEquals(listOf(View.VISIBLE, View.GONE), shown + bar.visibility)
        assertEquals("tulip-2024", radio("jdoe", 0)["password"].asText())
        // Only radio 0, the tapped row, changes, and the other radio keeps its password.
        assertEquals("sunflower-42", radio("jdoe", 1)["password"].asText())
    }

    @Test
    fun passwordChecksShowTheirDialogsAndSwitchShowsBothFields() {
        val main = login()
        radios(main)
        val v = update(main, 1, R.id.chwifi_password)
        fun save(p1: String, p2: String): String {
            type(v, R.id.chwifi_pass_1, p1)
            type(v, R.id.chwifi_pass_2, p2)
            click(v, R.id.chwifi_save)
            return dialog()
        }
        // Either field empty gives the same empty-password message, whichever field is filled.
        assertEquals(s(R.string.wifi_password_is_empty), save("", ""))
        assertEquals(s(R.string.wifi_password_is_empty), save("abc12345", ""))
        assertEquals(s(R.string.wifi_password_is_empty), save("", "abc12345"))
        assertEquals(s(R.string.wifi_passwords_dont_match), save("abc12345", "abc12346"))
        // The stand-in rejects a Wi-Fi password under 8 characters.
        assertEquals(s(R.string.error_wifi_password), save("short", "short"))
        // After every rejected save, radio 1's stored password is still unchanged.
        assertEquals("sunflower-42", radio("jdoe", 1)["password"].asText())

        val fields = listOf(R.id.chwifi_pass_1, R.id.chwifi_pass_2).map { v.findViewById<EditText>(it) }
        // The switch flips both fields together between the visible-password and password input
        // types.
        v.findViewById<Switch>(R.id.chwifi_showPassword).performClick()
        val visible = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        assertEquals(listOf(visible, visible), fields.map { it.inputType })
        v.findViewById<Switch>(R.id.chwifi_showPassword).performClick()
        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        assertEquals(listOf(hidden, hidden), fields.map { it.inputType })
    }

    @Test
    fun passwordLeftWhileSavingStaysOnUpdate() {
        val main = login()
        radios(main)
        val v = update(main, 0, R.id.chwifi_password)
        type(v, R.id.chwifi_pass_1, "tulip-2024")
        type(v, R.id.chwifi_pass_2, "tulip-2024")
        // updateWifi is held with a logged-off answer. After Back during the pending save, the app
        // must still be on UpdateWiFi.
        hold(api.routes, "updateWifi") { api.result("loggedoff") }
        click(v, R.id.chwifi_save)
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.UpdateWiFi, destination(main))
    }

    @Test
    fun renameLeftWhileSavingStaysOnUpdate() {
        val main = login()
        radios(main)
        val v = update(main, 0, R.id.chwifi_ssid)
        type(v, R.id.chwifi_ssid, "Doe Upstairs")
        hold(api.routes, "updateWifi") { api.result("loggedoff") }
        // This is the same check as for passwords, for a rename whose answer is held.
        click(v, R.id.chwifi_ssid_save)
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.UpdateWiFi, destination(main))
    }

    @Test
    fun renameSendsOnlyANewNameAndWifiListsIt() {
        val main = login()
        radios(main)
        val shown = mutableListOf<Int>()
        val v = update(main, 1, R.id.chwifi_ssid)
        val bar = v.findViewById<View>(R.id.pbarChWifiSSID)
        val updateWifi = api.routes["updateWifi"]!!
        api.routes["updateWifi"] = { r -> shown += bar.visibility; updateWifi(r) }
        assertEquals(View.GONE, bar.visibility)
        assertEquals("DoeHome-5G", text(v, R.id.chwifi_ssid))
        // Saving the current name or an empty one sends no request and shows no dialog, so the
        // recorded list stays empty.
        for (name in listOf("DoeHome-5G", "")) {
            type(v, R.id.chwifi_ssid, name)
            click(v, R.id.chwifi_ssid_save)
            settle()
            assertEquals(0, shown.size)
            assertTrue(ShadowDialog.getLatestDialog() == null)
        }
        type(v, R.id.chwifi_ssid, "Doe Upstairs")
        click(v, R.id.chwifi_ssid_save)
        assertEquals(s(R.string.wifi_ssid_updated), dialog())
        assertEquals(listOf(View.VISIBLE, View.GONE), shown + bar.visibility)
        // Three Back presses reach the main screen, where radios reopens the list to show the new
        // name beside the unchanged first one.
        main.onBackPressed()
        main.onBackPressed()
        main.onBackPressed()
        assertEquals(R.id.MainScreen, destination(main))
        assertEquals(listOf("DoeHome", "Doe Upstairs"), radios(main).map { text(it, R.id.wifi_row_ssid) })
    }

    private fun portal(main: MainActivity): WebView {
        val wv = screen(main).findViewById<WebView>(R.id.smart_wifi_web_view)
        waitFor("portal") { wv.visibility == View.VISIBLE }
        val url = shadowOf(wv).lastLoadedUrl
        // The loaded URL, once the API base and its slash are removed, must name a file that api
        // serves.
        assertTrue(url, api.files.containsKey(url.removePrefix(api.baseUrl + "/")))
        return wv
    }

    /**
     * Opening a portal adds a served file under this prefix, and logging out removes it.
     */
    private fun portalsOpen() = api.files.keys.count { it.startsWith("SmartWiFi/portal/") }

    @Test
    fun smartWifiWithOneDeviceOpensItsPortalAndBackLogsOut() {
        val main = loginAs("newuser")
        menu(main, "My Smart Wi-Fi")
        portal(main)
        assertEquals(1, portalsOpen())
        // Back from the open portal logs out and returns to the main screen, after which no portal
        // file remains.
        main.onBackPressed()
        waitFor("logout") { destination(main) == R.id.MainScreen }
        assertEquals(0, portalsOpen())
    }

    @Test
    fun smartWifiListsSeveralDevicesAndHomeLogsOutToTheList() {
        val main = login()
        val v = menu(main, "My Smart Wi-Fi")
        val smart = shown(main)
        val list = v.findViewById<ListView>(R.id.smart_wifi_list)
        // The default account has three Smart Wi-Fi devices. Row 1 shows its device name, and the
        // first two rows use different icons.
        waitFor("devices") { list.adapter.count == 3 }
        val rows = (0 until 3).map { list.adapter.getView(it, null, list) }
        assertEquals("ALCLB40A2D7E", text(rows[1], R.id.smart_wifi_entry))
        assertEquals(listOf(R.drawable.router_24px, R.drawable.wifi_tethering_24px),
            rows.take(2).map { shadowOf(it.findViewById<ImageView>(R.id.smart_wifi_row_img).drawable).createdFromResId })
        list.performItemClick(null, 1, 1)
        assertTrue(portal(main).visibility == View.VISIBLE)
        // The single HTML file served for the portal contains the chosen device's name.
        assertTrue(api.files.values.single { it.first.startsWith("text/html") }.second.decodeToString().contains("ALCLB40A2D7E"))
        // The first ImageButton among the toolbar's children is clicked. That closes the portal
        // and shows the device list again on the same screen.
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        waitFor("device list") { list.visibility == View.VISIBLE }
        assertEquals(0, portalsOpen())
        assertEquals(R.id.SmartWiFi, destination(main))
        assertEquals(s(R.string.my_smart_wifi_select), text(v, R.id.smart_wifi_title))
        // Not logged in: Back leaves the screen.
        main.onBackPressed()
        assertEquals(R.id.MainScreen, destination(main))
        settle()
        assertFalse(adsQueued(smart))
    }

    @Test
    fun smartWifiLeftBeforeItsDevicesArriveStaysOnMainScreen() {
        val main = login("mrivera")
        // getDevices is held, so Back comes before any device arrives.
        hold(api.routes, "SmartWiFi/getDevices")
        menu(main, "My Smart Wi-Fi")
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun smartWifiLeftWhileItsLogoutRunsStaysOnMainScreen() {
        val main = loginAs("newuser")
        menu(main, "My Smart Wi-Fi")
        portal(main)
        // The first Back logs out; the second, while that runs, leaves at once.
        hold(api.routes, "SmartWiFi/logout")
        main.onBackPressed()
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.MainScreen, destination(main))
        assertEquals(0, portalsOpen())
    }

    @Test
    fun smartWifiWithNoDevicesOffersSubscriptionAndLeaves() {
        val main = login("mrivera")
        menu(main, "My Smart Wi-Fi")
        waitFor("dialog") { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's positive button leads back to the main screen.
        assertTrue(shadowOf(d).message.toString().contains("Hi Mario,\nYou are currently not subscribed"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(R.id.MainScreen, destination(main))
    }
}
