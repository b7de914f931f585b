/*
 * Shows question-and-answer pairs from the server's "getTT" call in an expandable list, with one
 * header per question, while an image view cycles through the shared ad bitmaps. onCreateView
 * reads the saved username and token, starts the ad loop on the main thread and calls getTTs.
 * getTTs runs the request on a single background thread and hands the reply back to the main
 * thread through a Handler. A "loggedoff" reply sends the user to MainScreen. The ad loop stops in
 * onDestroyView and the executor stops in onDestroy.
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
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.jalvevan.amplia.adapters.TTRowAdapter
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URLDecoder
import java.util.HashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

class TTs : Fragment() {
    private var username: String? = null
    private var token: String? = null
    private var tats_list: ExpandableListView? = null
    /**
     * Holds the distinct question texts in the order they first appear in the reply; each one is a
     * key of listDataChild, and both are passed to TTRowAdapter.
     */
    private var listDataHeader: ArrayList<String>? = null
    private var listDataChild: HashMap<String, ArrayList<String>>? = null
    private var listAdapter: ExpandableListAdapter? = null
    private var pbarTaTs: ProgressBar? = null
    var advertising_tts: ImageView? = null
    private val MY_PREFS_NAME = "ampliaPrefs"
    private val om = ObjectMapper()
    private val TAG = "amplia-MyBills"
    private val utils = Utils()
    internal val adHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so requests run one after another off the main thread; it is shut
     * down in onDestroy, after which it rejects new work.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root: View = inflater.inflate(R.layout.tts_fragment, container, false)
        val rand = Random()
        // A one-element array lets the anonymous Runnable change the delay it reads: it stays at
        // 1000 ms while no ads are loaded and becomes 10000 ms once the first ad is shown.
        val adDelay = intArrayOf(1000)
        tats_list = root.findViewById<ExpandableListView>(R.id.tats_list)
        advertising_tts = root.findViewById<ImageView>(R.id.advertising_tts)
        pbarTaTs = root.findViewById<ProgressBar>(R.id.pbarTaTs)
        val prefs = requireContext().getSharedPreferences(
            MY_PREFS_NAME, Context.MODE_PRIVATE
        )
        username = prefs.getString("username", null)
        token = prefs.getString("token", null)
        // Runs once right away and then reschedules itself. With 3 ads loaded, each tick shows the
        // bitmap at a random index from 0 to 2 and waits 10 s; with none loaded, it checks again
        // after 1 s.
        adHandler.post(object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val index = rand.nextInt(BaseActivity.ads.size)
                    advertising_tts!!.setImageBitmap(BaseActivity.ads[index])
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        })
        getTTs()
        return root
    }

    override fun onDestroyView() {
        // Removes the self-posting ad Runnable; without this it keeps running after the view is
        // gone and keeps updating the old ImageView.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        myExecutor.shutdown()
        super.onDestroy()
    }

    private fun getTTs() {
        pbarTaTs!!.visibility = View.VISIBLE
        myExecutor.execute {
            val parameter = om.createObjectNode()
            // Starts as an empty object, so if doPost throws, the main-thread block finds no
            // "result" and only hides the progress bar.
            var logResp: JsonNode = om.createObjectNode()
            try {
                parameter.put("username", username)
                parameter.put("token", token)
                logResp = utils.doPost(parameter, "getTT")
            } catch (ex: Exception) {
                Log.e(TAG, "", ex)
            }
            myHandler.post {
                pbarTaTs!!.visibility = View.GONE
                try {
                    if (logResp["result"] != null) {
                        val res = logResp["result"].asText().lowercase(Locale.ROOT)
                        if (res == "loggedoff") {
                            Log.e(TAG, "logged off")
                            val navController: NavController =
                                Navigation.findNavController(
                                    requireActivity(), R.id.nav_host_fragment
                                )
                            navController.navigate(R.id.MainScreen)
                        } else if (res == "ok") {
                            // A missing or empty "tts" array leaves the list with no adapter set.
                            if (logResp["tts"] != null && logResp["tts"].isArray && logResp["tts"].size() > 0) {
                                listDataHeader = ArrayList()
                                listDataChild = HashMap()
                                for (tt in logResp["tts"]) {
                                    try {
                                        // Each field is URL-decoded, so "a%20b" or "a+b" becomes
                                        // "a b". A row with a missing field or a bad escape throws
                                        // here, is logged and skipped, and the other rows still
                                        // load.
                                        val q =
                                            URLDecoder.decode(tt["question"].asText(), "UTF-8")
                                        val a =
                                            URLDecoder.decode(tt["answer"].asText(), "UTF-8")
                                        // Answers are grouped by question text, with one header per
                                        // question. Two rows with the same question give one
                                        // header with a list of two answers.
                                        if (!listDataChild!!.containsKey(q)) {
                                            listDataHeader!!.add(q)
                                            listDataChild!![q] = ArrayList()
                                        }
                                        listDataChild!![q]?.add(a)
                                    } catch (ex: Exception) {
                                        Log.e(TAG, "Error", ex)
                                    }
                                }
                                tats_list!!.setAdapter(
                                    TTRowAdapter(requireActivity(), listDataHeader!!, listDataChild!!)
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Also catches failures such as requireActivity throwing when the fragment is
                    // no longer attached by the time the reply arrives.
                    Log.e(TAG, "", e)
                }
            }
        }
    }
}
