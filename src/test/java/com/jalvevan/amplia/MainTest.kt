package com.jalvevan.amplia

import android.graphics.Paint
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import info.androidhive.fontawesome.FontDrawable
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** Helpers for the screens reached from MainActivity (jobs 6-13). */
abstract class MainTest : AppTest() {
    val red get() = context.getColor(R.color.ampliaRed)
    val green get() = context.getColor(R.color.ampliaGreen)

    fun bellColor(main: MainActivity) = main.findViewById<TextView>(R.id.toolbar_bell).currentTextColor

    /** The colour the drawer's "My notifications" icon is drawn in. */
    fun drawerColor(main: MainActivity): Int {
        val icon = drawerItem(main, R.id.my_notifications).icon as FontDrawable
        return (FontDrawable::class.java.getDeclaredField("paint").apply { isAccessible = true }.get(icon) as Paint).color
    }

    fun drawerItem(main: MainActivity, id: Int) = main.findViewById<NavigationView>(R.id.navigationView).menu.findItem(id)

    fun drawer(main: MainActivity, id: Int) {
        main.onNavigationItemSelected(drawerItem(main, id))
        settle()
    }

    fun view(main: MainActivity): View = shown(main).requireView()

    /** The list's rows as its adapter draws them (none while its screen is not yet shown). */
    fun rows(main: MainActivity, listId: Int): List<View> {
        val list = view(main).findViewById<ListView>(listId) ?: return emptyList()
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    fun texts(rows: List<View>, id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }

    fun dialogText(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Delivers a data message as the messaging service would; a null [badge] leaves the key out. */
    fun push(title: String, message: String, badge: String?) =
        Robolectric.buildService(MyFBMessaging::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", title).addData("message", message).apply { if (badge != null) addData("badge", badge) }.build())

    fun prefs() = context.getSharedPreferences("ampliaPrefs", 0)

    /** Posts to the stand-in as the given session would. */
    fun post(path: String, vararg fields: Pair<String, Any>) = synchronized(api) {
        api.answer(path, api.obj("username" to prefs().getString("username", null),
            "token" to prefs().getString("token", null), *fields))
    }
}
