/*
 * Lists the enabled trivia questionnaires and marks the ones the user has already answered, beside
 * a rotating ad image. Each onResume runs getST, which asks the "QandA" endpoint for the
 * questionnaires, stores them in qa and then calls getResponses to fetch the user's answers. Both
 * requests run on one worker thread, and their replies are handled on the main thread.
 * getResponses rebuilds the rows list that TriviaRowAdapter shows, and viewDetail, called by that
 * adapter, opens the detail screen for a row. A "loggedoff" reply from either request returns to
 * MainScreen.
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.jalvevan.amplia.adapters.TriviaRowAdapter
import com.jalvevan.amplia.beans.TriviaRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

class Trivia : Fragment(), TriviaRowAdapter.TriviaInt {
    private var username: String? = null
    private var token: String? = null
    private lateinit var listAd: TriviaRowAdapter
    private lateinit var triviaList: ListView
    private lateinit var pbar: ProgressBar
    lateinit var advertising: ImageView
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-Trivia"
    internal val adHandler = Handler(Looper.getMainLooper())
    private val om = ObjectMapper()
    private val utils = Utils()
    /**
     * The same list instance is given to TriviaRowAdapter. It is cleared and refilled in place,
     * followed by notifyDataSetChanged, so it must never be reassigned.
     */
    private val rows = ArrayList<TriviaRow>()
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the questionnaire array from the latest getST reply; getResponses dereferences it with
     * !!, so it must only run after getST has set it.
     */
    private var qa: JsonNode? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.trivia, container, false)
        val title = view.findViewById<TextView>(R.id.trivia_title)
        title.text = "Trivia"
        val prefs = context?.getSharedPreferences(
            myPrefsName, Context.MODE_PRIVATE
        )
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)
        pbar = view.findViewById(R.id.trivia_pbar)
        triviaList = view.findViewById(R.id.trivia_list)
        listAd = TriviaRowAdapter(requireContext(), rows, this)
        triviaList.adapter = listAd
        advertising = view.findViewById(R.id.trivia_advertising)
        val adDelay = intArrayOf(1000)
        val rand = Random()
        // Retries every 1 s until BaseActivity.ads has bitmaps, then shows a random one every 10
        // s; onDestroyView removes it.
        adHandler.post(object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val index = rand.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[index])
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(
                    this, adDelay[0].toLong()
                )
            }
        })
        return view
    }

    override fun onDestroyView() {
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        myExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Reloading on every resume, for example on return from the detail screen, refreshes the
     * answered flags.
     */
    override fun onResume() {
        super.onResume()
        getST()
    }

    private fun getResponses() {
        pbar.visibility = View.VISIBLE
        // Assigned on the worker thread and read in the main-thread block; if doPost throws it
        // stays an empty object, which leads to the error toast.
        var m: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                val parameter = om.createObjectNode()
                parameter.put("username", username)
                parameter.put("token", token)
                // The "id" value picks the action at the shared "QandA" endpoint: "getResponses"
                // here, "getQA" in getST.
                parameter.put("id", "getResponses")
                m = utils.doPost(parameter, "QandA")
            } catch (ex: Exception) {
                Log.e(logTag, "", ex)
            }
            myHandler.post {
                // The view is null if it was destroyed while the request ran; returning here
                // avoids touching views or navigating from a view that no longer exists.
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (m["result"] != null) {
                    val res = m["result"].asText().lowercase(Locale.ROOT)
                    if (res == "loggedoff") {
                        Log.e(logTag, "logged off")
                        val navController: NavController =
                            Navigation.findNavController(
                                view!!
                            )
                        navController.navigate(R.id.action_Trivia_to_MainScreen)
                    } else if (res == "ok") {
                        if (m["answered"] != null) {
                            // Cleared first so that repeated resumes do not add the same
                            // questionnaires twice.
                            rows.clear()
                            for (row in qa!!) {
                                // Entries whose "enable" is false are left out of the list.
                                if (row["enable"].asBoolean()) {
                                    val newRow = TriviaRow()
                                    newRow.idQA = row["idQA"].asText()
                                    newRow.name = row["name"].asText()
                                    // Searches the answers linearly for this id, where the reply
                                    // uses the key "idQa" and questionnaires use "idQA". Example:
                                    // questionnaires A and B with answered [B] give row A not
                                    // answered and row B answered.
                                    for (a in m["answered"]) {
                                        if (row["idQA"].asText() == a["idQa"].asText()) {
                                            newRow.answered = true
                                            break
                                        }
                                    }
                                    rows.add(newRow)
                                }
                            }
                            listAd.notifyDataSetChanged()
                        }
                    }
                } else {
                    // Shown whenever the reply has no "result", including when doPost threw.
                    Toast.makeText(
                        context, getString(R.string.error_on_http_post),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun getST() {
        pbar.visibility = View.VISIBLE
        var m: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                val parameter = om.createObjectNode()
                parameter.put("username", username)
                parameter.put("token", token)
                parameter.put("id", "getQA")
                parameter.put("type", "trivia")
                m = utils.doPost(parameter, "QandA")
            } catch (ex: Exception) {
                Log.e(logTag, "", ex)
            }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (m["result"] != null) {
                    val res = m["result"].asText().lowercase(Locale.ROOT)
                    if (res == "loggedoff") {
                        Log.e(logTag, "logged off")
                        val navController: NavController =
                            Navigation.findNavController(
                                view!!
                            )
                        navController.navigate(R.id.action_Trivia_to_MainScreen)
                    } else if (res == "ok") {
                        // Only a reply carrying "qa" starts the second request, so getResponses
                        // always follows a successful getQA and finds qa set.
                        if (m["qa"] != null) {
                            qa = m["qa"]
                            getResponses()
                        }
                    }
                } else {
                    Toast.makeText(
                        context, getString(R.string.error_on_http_post),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Called by TriviaRowAdapter with a row position. The position indexes rows directly, so it
     * lines up only while the adapter shows this same list.
     */
    override fun viewDetail(position: Int) {
        val bundle = Bundle()
        bundle.putString("idQA", rows[position].idQA)
        bundle.putBoolean("answeredQA", rows[position].answered)
        bundle.putString("nameQA", rows[position].name)
        val navController = Navigation.findNavController(
            view!!
        )
        navController.navigate(R.id.action_Trivia_to_TriviaDetail, bundle)
    }
}
