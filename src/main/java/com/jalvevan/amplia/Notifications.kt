/*
 * Shows the signed-in user's read notifications as a paged list, after first asking the server to
 * mark every inbox message as read. The username and token are read from shared preferences in
 * onCreateView. Both network calls run on one single-thread executor and hand their results back
 * to the main looper, so requests run one at a time in the order they were submitted. The first
 * inbox page is requested only after the mark-as-read call answers "ok". Later pages are requested
 * when the list comes to rest on its last row, and a "loggedoff" answer from either call navigates
 * to the main screen.
 */
package com.jalvevan.amplia

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.NotificationRowAdapter
import com.jalvevan.amplia.beans.NotificationRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

class Notifications : Fragment(), AbsListView.OnScrollListener {

    /**
     * Zero-based page number sent with each inbox request; only the scroll listener changes it,
     * raising it by one each time the last row is reached.
     */
    private var page: Int = 0
    private val logTag = "amplia-MYNOTIF"
    private val myPrefsName = "ampliaPrefs"
    private val utils = Utils()
    private lateinit var nrAd: NotificationRowAdapter
    private val om = ObjectMapper()
    private lateinit var notifications: ListView
    private var token: String? = null
    /**
     * Backing list shared with the adapter; it is only appended to inside main-thread callbacks,
     * and the adapter is notified after the additions.
     */
    private val rows = ArrayList<NotificationRow>()
    /**
     * All inbox requests queue here, so a scroll-triggered fetch waits behind any call still
     * running; it is shut down in onDestroy.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())
    private var username: String? = null
    private var pbar: ProgressBar? = null
    var advertising: ImageView? = null
    /**
     * Drives the ad rotation; its pending callbacks are cleared in onDestroyView.
     */
    val adHandler = Handler(Looper.getMainLooper())


    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.i(logTag, ">>>> " + notifications.count + " " + notifications.lastVisiblePosition)
            // With 10 rows loaded, the count is 10 and the last visible position is 9, so page
            // goes from 0 to 1 and the next page is fetched.
            if (notifications.lastVisiblePosition == notifications.count - 1) {
                page++
                getInbox()
            }
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.notifications, container, false)
        val r = Random()
        // The delay is held in a one-element array so the runnable below can change it: 1000 ms
        // while no ads exist, then 10000 ms once one has been shown.
        val delay = intArrayOf(1000)
        advertising = root.findViewById(R.id.advertising_mynotif)
        val sp = requireContext().getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = sp.getString("username", null)
        token = sp.getString("token", null)
        pbar = root.findViewById(R.id.pbarMyNotif)
        notifications = root.findViewById(R.id.my_notifications_list)
        // The adapter wraps the same rows list, so rows appended in getInbox appear after
        // notifyDataSetChanged.
        nrAd = NotificationRowAdapter(requireContext(), rows)
        notifications.adapter = nrAd
        val notificationSettings: TextView = root.findViewById(R.id.notification_settings)
        val notificationSettingsIcon: TextView = root.findViewById(R.id.notification_settingsIcon)
        notificationSettings.setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(
                R.id.action_notifications_to_NotificationsSettings
            )
        }
        notificationSettingsIcon.setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(
                R.id.action_notifications_to_NotificationsSettings
            )
        }
        // The tapped row's message, type and scheduled time are passed in a Bundle to the detail
        // destination.
        notifications.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, _: View?, position: Int, _: Long ->
                val notificationRow = parent.adapter.getItem(position) as NotificationRow
                val detailPayload = Bundle()
                detailPayload.putString("message", notificationRow.message)
                detailPayload.putString("type", notificationRow.messageType)
                detailPayload.putLong("date", notificationRow.scheduledMillis)
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                    .navigate(R.id.action_notifications_to_NotificationDetail, detailPayload)
            }
        notifications.setOnScrollListener(this)
        // Shows a random ad, retrying after 1 s until ads are loaded, then rotating every 10 s
        val adPusher: Runnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val index = r.nextInt(BaseActivity.ads.size)
                    advertising!!.setImageBitmap(BaseActivity.ads[index])
                    delay[0] = 10 * 1000
                }
                adHandler.postDelayed(this, delay[0].toLong())
            }
        }
        adHandler.post(adPusher)
        // The first inbox page is loaded from inside markAllAsRead when its result is "ok", so it
        // arrives after the server has marked the messages read.
        markAllAsRead()
        // Removes every notification this app has posted in the system tray, since the user is now
        // viewing them here.
        NotificationManagerCompat.from(requireContext()).cancelAll()
        return root
    }

    override fun onDestroyView() {
        // Drops the queued ad runnable so it stops reposting itself and touching the ImageView
        // after the view is gone.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        myExecutor.shutdown()
        super.onDestroy()
    }

    private fun markAllAsRead() {
        try {
            pbar!!.visibility = View.VISIBLE
            myExecutor.execute {
                // Starts as an empty node, so with no stored username or token there is no
                // "result" and the UI callback only hides the progress bar.
                var res: JsonNode = om.createObjectNode()
                if (username != null) {
                    if (token != null) {
                        val request = om.createObjectNode()
                        request.put("username", username)
                        request.put("token", token)
                        request.put("markAllAsRead", true)
                        res = utils.doPost(request, "updateInbox")
                    }
                }
                // The reply is handled on the main thread because it changes views and navigates.
                myHandler.post {
                    pbar!!.visibility = View.GONE
                    // A reply without "result", including the empty node used when no credentials
                    // are stored, only hides the progress bar. Values other than "loggedoff" and
                    // "ok" are ignored.
                    if (res.get("result") != null) {
                        val result = res.get("result").asText().lowercase(Locale.ROOT)
                        if (result == "loggedoff") {
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_notifications_to_Mainscreen)
                            return@post
                        }
                        if (result == "ok") {
                            getInbox()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only exceptions raised while submitting the task land here; failures inside the
            // executor task are not caught by this block.
            Log.e(logTag, "", e)
        }
    }

    private fun getInbox() {
        try {
            pbar!!.visibility = View.VISIBLE
            myExecutor.execute {
                var res: JsonNode = om.createObjectNode()
                if (username != null) {
                    if (token != null) {
                        val request = om.createObjectNode()
                        request.put("username", username)
                        request.put("token", token)
                        // Asks only for messages whose status is "read", which after markAllAsRead
                        // covers the whole inbox.
                        request.put("messageStatus", "read")
                        request.put("page", page)
                        res = utils.doPost(request, "getInbox")
                    }
                }
                myHandler.post {
                    pbar!!.visibility = View.GONE
                    if (res.get("result") != null) {
                        val result = res.get("result").asText().lowercase(Locale.ROOT)
                        if (result == "loggedoff") {
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_notifications_to_Mainscreen)
                            return@post
                        }
                        // Rows are added only when the result is "ok" and "messages" is a
                        // non-empty array.
                        if (result == "ok" && res.get("messages") != null && res.get("messages").isArray && res.get("messages").size() > 0) {
                            for (message in res.get("messages")) {
                                var exists = false
                                // A linear scan of the loaded rows skips any message whose
                                // messageId is already listed, so a page fetched twice adds
                                // nothing new.
                                for (row in rows) {
                                    if (message.get("messageId").asText() == row.messageId) {
                                        exists = true
                                        break
                                    }
                                }
                                if (!exists) {
                                    val notificationRow = NotificationRow()
                                    notificationRow.messageId = message.get("messageId").asText()
                                    notificationRow.message = message.get("message").asText()
                                    notificationRow.messageType = message.get("messageType").asText()
                                    // The server field scheduled_millis is read as a long and
                                    // later passed to the detail screen as the row's date.
                                    notificationRow.scheduledMillis = message.get("scheduled_millis").asLong()
                                    rows.add(notificationRow)
                                }
                            }
                            // The callback can run after the fragment is detached. In that case
                            // the adapter refresh and scroll are skipped, although the rows have
                            // already been added.
                            if (context != null) {
                                nrAd.notifyDataSetChanged()
                                // The target is two rows before index page * 10, clamped at 0. For
                                // example, page 0 gives -2 and clamps to 0, page 1 gives 8, and
                                // page 2 gives 18.
                                var indx = page * 10 - 2
                                if (indx < 0) {
                                    indx = 0
                                }
                                notifications.smoothScrollToPosition(indx)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
    }
}
