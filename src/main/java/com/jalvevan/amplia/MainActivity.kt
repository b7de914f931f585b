package com.jalvevan.amplia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.android.material.navigation.NavigationView
import info.androidhive.fontawesome.FontDrawable
import info.androidhive.fontawesome.FontTextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var navController: NavController
    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bell: FontTextView
    private val logTag: String = "amplia-MainActivity"
    private val prefsName: String = "ampliaPrefs"
    private val om: ObjectMapper = ObjectMapper()
    private val utils: Utils = Utils()
    private var username: String? = null
    private var token: String? = null
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * create initial intent to launch this activity
     * @param context current context
     * @return start intent
     */
    companion object {
        fun getStartActivityIntent(context: Context) : Intent =
            Intent(context, MainActivity::class.java)
    }

    /**
     * what to do when the activity gets destroyed
     */
    override fun onDestroy() {
        super.onDestroy()
        myExecutor.shutdown()
        // This pairs with the registration in onCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            myReceiver
        )
    }

    /**
     * perform common activity initialization
     * @param savedInstanceState serialized objects
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
//        Custom toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Private to this app; the same file and keys are read and cleared on logout.
        val sPrefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        username = sPrefs.getString("username", null)
        token = sPrefs.getString("token", null)
        bell = findViewById(R.id.toolbar_bell)
        bell.setOnClickListener{
            navController.navigate(R.id.Notifications)
        }
//        Set up listener
        LocalBroadcastManager.getInstance(this).registerReceiver(
            myReceiver, IntentFilter("MYPSH")
        )
        setupNavigation()
        // This must come after setupNavigation so the nav graph is ready when opening
        // notifications.
        if (intent.hasExtra("fromNotification")) {
            val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
            navController.navigate(R.id.action_Mainscreen_to_MyNotifications)
        }
    }

    /**
     *init drawer layout as required
     */
    private fun initDrawerLayout(unread: Boolean) {
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        navigationView.setNavigationItemSelectedListener(this)
        val menuIconIds = intArrayOf(
            R.string.fa_user,
            R.string.fa_envelope,
            R.string.fa_lightbulb,
            R.string.fa_chart_bar,
            R.string.fa_trophy_solid,
            R.string.fa_sign_out_alt_solid
        )
        val navMenu = navigationView.menu
        renderMenuIcons(navMenu, menuIconIds, true, false, unread)
    }

    /**
     * assign menu icons from drawable resources
     * @param menu object containing the menu
     * @param menuIconIds icon references to be assigned to menu items
     * @param isSolid is it a solid icon set (Font Awesome)
     * @param isBrand is it a brand icon set (Font Awesome)
     * @param unread does the user have pending/unread messages
     */
    private fun renderMenuIcons(
        menu: Menu,
        menuIconIds: IntArray,
        isSolid: Boolean,
        isBrand: Boolean,
        unread: Boolean
    ) {
        val menuSize = menu.size()
        for (i in 0 until menuSize) {
            val menuItem = menu.getItem(i)
            if (!menuItem.hasSubMenu()) {
                // Icons are picked by item position, so menuIconIds must follow the menu order and
                // have at least as many entries as the menu has items.
                val fontDrawable = FontDrawable(this, menuIconIds[i], isSolid, isBrand)
                // The unread highlight is matched by the item's title text, so renaming that title
                // drops the red/green marking.
                if (menuItem.title == "My notifications") {
                    if (unread) {
                        fontDrawable.setTextColor(resources.getColorStateList(R.color.ampliaRed,theme))
                        bell.setTextColor(resources.getColor(R.color.ampliaRed,theme))
                    } else {
                        bell.setTextColor(resources.getColor(R.color.ampliaGreen,theme))
                        fontDrawable.setTextColor(resources.getColor(R.color.ampliaGreen,theme))
                    }
                } else {
                    fontDrawable.setTextColor(resources.getColor(R.color.white,theme))
                }
                fontDrawable.setTextSize(22f)
                menu.getItem(i).icon = fontDrawable
            }
        }
    }

    private fun setupNavigation() {
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigationView)

        //Set up Navigation
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.addOnDestinationChangedListener { _: NavController, navDestination: NavDestination, _: Bundle? ->
            val menuItemId = navDestination.id
            // The inbox is refetched each time MainScreen is shown, and the drawer can only be
            // opened there.
            if (menuItemId == R.id.MainScreen) {
                //Unlock menu drawer navigation
                getInbox()
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
            } else {
                //Lock menu drawer navigation
                this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }
        NavigationUI.setupActionBarWithNavController(this, navController, drawerLayout)
        NavigationUI.setupWithNavController(navigationView, navController)
        // setupWithNavController installs its own item listener; setting this one again afterwards
        // routes drawer taps through onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this)
    }

    /**
     * perform nav actions up the hierarchy
     * @return action status
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        return NavigationUI.navigateUp(navController, drawerLayout)
    }

    /**
     * close the drawer if open, otherwise go back when the back button is pressed
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START) else super.onBackPressed()
    }

    /**
     * perform menu selection
     * @param menuItem current selection
     * @return true
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        menuItem.isChecked = true
        drawerLayout.closeDrawers()
        when (menuItem.itemId) {
            R.id.account_info -> navController.navigate(R.id.action_Mainscreen_to_AccountInfo)
            R.id.logout -> doLogout()
            R.id.my_notifications -> navController.navigate(R.id.action_Mainscreen_to_MyNotifications)
            R.id.survey -> navController.navigate(R.id.action_Mainscreen_to_Survey)
            R.id.tips_and_tricks -> navController.navigate(R.id.action_Mainscreen_to_TTs)
            R.id.trivia -> navController.navigate(R.id.action_Mainscreen_to_Trivia)
        }
        // Returning true shows the tapped item as selected.
        return true
    }

    /**
     * perform logout process
     */
    private fun doLogout() {
        processLogout()
        // processLogout only queues the request; local logout goes ahead without waiting for the
        // server reply. The queued task reads the username and token fields, which are not cleared
        // here.
        doAfterLoggedOf()
    }

    /**
     * Perform task after logged off
     */
    private fun doAfterLoggedOf() {
        // Only the token is removed, so the username stays stored for the next login.
        val e = this.applicationContext?.getSharedPreferences(prefsName, MODE_PRIVATE)?.edit()
        e?.remove("token")
        e?.apply()
        startActivity(
            Intent(
                this.applicationContext,
                Login::class.java
            )
        )
        // Finishing keeps Back from returning to this screen after logout.
        finish()
    }

    /**
     * Fetch session user's notifications
     */
    private fun getInbox() {
        // This catch covers only handing the task to the executor; exceptions thrown inside the
        // task are not caught here.
        try {
            // The single-thread executor runs tasks one at a time in submission order, so an inbox
            // fetch and a logout request never overlap.
            myExecutor.execute {
                // With no stored username or token, no request is sent and this empty node has no
                // "result", so the main-thread block does nothing.
                var rsp: JsonNode = om.createObjectNode()
                if (username != null && token != null) {
                    val cmd: ObjectNode = om.createObjectNode()
                    cmd.put("username", username)
                    cmd.put("token", token)
                    cmd.put("messageStatus", "unread")
                    cmd.put("page", 0)
                    rsp = utils.doPost(cmd, "getInbox")
                }
                // View and drawer updates must run on the main looper, which this handler is bound
                // to.
                myHandler.post {
                    if (rsp["result"] != null) {
                        val result = rsp["result"].asText().lowercase()
                        // The result is lowercased first, so any casing of "loggedoff" or "ok"
                        // matches.
                        if (result == "loggedoff") {
                            Toast.makeText(applicationContext, "Logged off ... redirecting", Toast.LENGTH_LONG).show()
                            doAfterLoggedOf()
                        } else if (result == "ok") {
                            if (rsp["messages"] != null && rsp["messages"].isArray) {
                                // The drawer is rerendered only for a well-formed reply; an empty
                                // array on page 0 of unread messages shows the no-unread colours.
                                initDrawerLayout(rsp["messages"].size() > 0)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
    }

    /**
     * Send logout request for the session user
     */
    private fun processLogout() {
        try {
            myExecutor.execute {
                val cmd: ObjectNode = om.createObjectNode()
                cmd.put("username", username)
                cmd.put("token", token)
                Log.i(logTag, "Logging out user: $username")
                utils.doPost(cmd, "logout")
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
    }

    /**
     * listen for intents
     */
    private val myReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any "MYPSH" broadcast triggers an inbox refetch; the badge extra is only logged.
        override fun onReceive(context: Context, intent: Intent?) {
            Log.i(logTag, "extras ${intent?.extras}")
            Log.i(logTag, ".... ${intent!!.extras!!["badge"]}")
            getInbox()
        }
    }
}
