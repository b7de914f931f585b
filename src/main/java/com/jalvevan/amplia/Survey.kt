/*
 * Lists the enabled surveys and marks the ones the user has already answered. Tapping a row opens
 * that survey's detail screen. On each resume, a "getQA" request of type survey runs on a single
 * background thread, and its question sets are stored before a chained "getResponses" request
 * runs. Each reply is handled on the main thread, where a "loggedoff" result navigates back to the
 * main screen. The username and token come from shared preferences read in onCreateView. The ad
 * rotation works as in the request detail screen.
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
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.adapters.SurveyRowAdapter
import com.jalvevan.amplia.beans.SurveyRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Random
import java.util.concurrent.Executors

class Survey : Fragment(), SurveyRowAdapter.SurveyInt {
    private var username: String? = null
    private var token: String? = null
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-Survey"
    /**
     * Question sets from the latest "getQA" reply; GetResponses dereferences this with !!, so it
     * must be set first, which GetST does before chaining.
     */
    private var qa: JsonNode? = null
    private lateinit var pbar: ProgressBar
    private lateinit var surveyList: ListView
    private var handlerRunnable: Runnable? = null
    internal val adHandler = Handler(Looper.getMainLooper())
    lateinit var advertising: ImageView
    private val om = ObjectMapper()
    private val utils = Utils()
    private lateinit var listAd: SurveyRowAdapter
    /**
     * The adapter holds this exact list, so rows are rebuilt in place and then announced with
     * notifyDataSetChanged instead of replacing the list.
     */
    private val rows = ArrayList<SurveyRow>()
    /**
     * A single thread runs the two requests one after another in submission order.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.survey, container, false)

        val title: TextView = root.findViewById(R.id.survey_title)
        title.text = "Surveys"

        // With no context attached, the prefs are null, so username and token stay null and are
        // sent that way.
        val prefs = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)

        pbar = root.findViewById(R.id.survey_pbar)
        surveyList = root.findViewById(R.id.survey_list)

        listAd = SurveyRowAdapter(requireContext(), rows, this)

        surveyList.adapter = listAd

        advertising = root.findViewById(R.id.survey_advertising)
        val rand = Random()
        val delay = intArrayOf(1000)
        // Shows a random ad; retries after 1s while none are loaded, then rotates every 10s
        val runnableAd: Runnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val pos = rand.nextInt(BaseActivity.ads.size)
                    val thumbnail = BaseActivity.ads[pos]
                    advertising.setImageBitmap(thumbnail)
                    delay[0] = 10000
                }
                adHandler.postDelayed(this, delay[0].toLong())
            }
        }
        handlerRunnable = runnableAd
        adHandler.post(runnableAd)
        return root
    }

    override fun onDestroyView() {
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Shutdown still lets an already queued request finish; its reply is then dropped by the
        // view-null check.
        myExecutor.shutdown()
        super.onDestroy()
    }

    private fun GetResponses() {
        pbar.visibility = View.VISIBLE

        myExecutor.execute {
            // Starts as an empty object, so a failed request leaves no "result" and only the
            // progress bar is hidden.
            var resp: JsonNode = om.createObjectNode()
            try {
                val postData = om.createObjectNode()
                postData.put("username", username)
                postData.put("token", token)
                postData.put("id", "getResponses")
                resp = utils.doPost(postData, "QandA")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }

            myHandler.post {
                // The reply can arrive after the view is destroyed; then no view field is touched.
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp.get("result") != null) {
                    // Lowercasing lets "OK" or "LoggedOff" match; any other result is ignored.
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" ->  {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!).navigate(R.id.action_Survey_to_MainScreen)
                        }
                        "ok" ->  {
                            if (resp["answered"] != null) {
                                // Clearing first keeps repeated resumes from duplicating rows.
                                rows.clear()
                                // One row is built per enabled question set, in the order of qa;
                                // disabled sets are skipped.
                                for (r in qa!!) {
                                    if (r["enable"].asBoolean()) {
                                        val row = SurveyRow()
                                        row.idQA = r["idQA"].asText()
                                        row.name = r["name"].asText()
                                        // This is a linear scan matching each set's "idQA" against
                                        // each response's "idQa". For example, sets A and B with
                                        // responses [B] give A unanswered and B answered.
                                        for (answered in resp["answered"]) {
                                            if (r["idQA"].asText() == answered["idQa"].asText()) {
                                                row.answered = true
                                                break
                                            }
                                        }
                                        rows.add(row)
                                    }
                                }
                                listAd.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun GetST() {
        pbar.visibility = View.VISIBLE

        // Declared outside the task so that the background lambda can assign it and the
        // main-thread lambda can read it.
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                val postData = om.createObjectNode()
                postData.put("username", username)
                postData.put("token", token)
                postData.put("id", "getQA")
                postData.put("type", "survey")
                resp = utils.doPost(postData, "QandA")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp.get("result") != null) {
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!).navigate(R.id.action_Survey_to_MainScreen)
                        }
                        "ok" ->  {
                            if (resp["qa"] != null) {
                                qa = resp["qa"]
                                // Runs only after qa is stored, which keeps GetResponses from
                                // finding it null.
                                GetResponses()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, including a return from the detail screen, so the answered
        // flags pick up new answers.
        GetST()
    }

    /**
     * The position indexes rows, and its id, answered flag and name are passed to the detail
     * screen.
     */
    override fun viewDetail(position: Int) {
        val bundle = Bundle()
        bundle.putString("idQA",rows[position].idQA)
        bundle.putBoolean("answeredQA",rows[position].answered)
        bundle.putString("nameQA",rows[position].name)
        Navigation.findNavController(view!!).navigate(R.id.action_Survey_to_SurveyDetail, bundle)

    }
}
