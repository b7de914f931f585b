/*
 * Loads and displays one survey in a list, lets the user pick one answer per question and submits
 * the picks, while rotating a random ad image. On view creation it reads the survey arguments and
 * saved credentials, then chains three posts to the "QandA" endpoint on one worker thread:
 * getQuestions, then getAnswers, then getResponses. Each result is handled on the main thread and
 * starts the next post; the last one fills the shared rows list through fillList. The adapter
 * reports taps back through viewDetail, which updates selection and adds a Submit row; tapping it
 * posts the selected rows. A successful submit reopens this screen with answeredQA set to true.
 */
package com.jalvevan.amplia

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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.SurveyRowAdapter
import com.jalvevan.amplia.beans.SurveyRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode

import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SurveyDetail : Fragment(), SurveyRowAdapter.SurveyInt{

    /**
     * Filled by the ad runnable with a random bitmap from BaseActivity.ads.
     */
    lateinit var advertising: ImageView
    private var token: String? = null
    private var username: String? = null

    private var idQA: String? = null
    /**
     * When true, viewDetail ignores every tap, and fillList adds a "Survey Completed" row first
     * and marks the answers found in responses.
     */
    private var answeredQA = false
    private var nameQA: String? = null

    private var handlerRunnable : Runnable? = null

    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-SurveyDetails"

    /**
     * Kept apart from myHandler so that onDestroyView clears only ad posts;
     * removeCallbacksAndMessages acts only on messages whose target is this handler.
     */
    internal val adHandler = Handler(Looper.getMainLooper())

    private val om = ObjectMapper()

    private val utils = Utils()

    /**
     * Backing list shared with the adapter; it is changed in place, so the list shows changes only
     * after notifyDataSetChanged.
     */
    private val rows  = ArrayList<SurveyRow>()
    private lateinit var listAd: SurveyRowAdapter

    private lateinit var pbar: ProgressBar
    private lateinit var surveyList: ListView
    /**
     * These start as empty arrays and are replaced by arrays from the server responses.
     */
    private var questions : ArrayNode = om.createArrayNode()
    private var answers : ArrayNode = om.createArrayNode()
    private var answered : ArrayNode = om.createArrayNode()
    private var responses : ArrayNode = om.createArrayNode()

    /**
     * A single thread runs the posts one at a time in submit order; it is shut down in onDestroy.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    /**
     * Adapter callback with the tapped row index. Example: question A has answers a1 and a2,
     * question B has answer b1. Tapping a1 gives cnt 1, so nothing is added. Tapping b1 gives cnt
     * 2, which equals questions.size(), so Submit is appended. Tapping a2 then clears a1 and cnt
     * stays 2. Submit already exists, so it is not added twice.
     */
    override fun viewDetail(position: Int) {
        if(!answeredQA) {
            if (rows[position].name == "Submit") {
                StoreResponses()
            } else if(rows[position].isAnswer) {
                rows[position].selected = true
                var cnt = 0
                var submit = false
                for (i in 0 until rows.size) {
                    if (rows[i].name == "Submit")
                        submit = true
                    // Clears the other answers of the same question, so cnt equals the number of
                    // questions that have a selection.
                    if ((i != position) && (rows[i].idQuestion == rows[position].idQuestion))
                        rows[i].selected = false
                    if (rows[i].selected)
                        cnt++
                }
                // Every question has a selected answer: offer the submit row once
                if ((questions.size() == cnt) && !submit) {
                    val sr = SurveyRow()
                    sr.name = "Submit"
                    sr.tabs = -1
                    rows.add(sr)
                }
            }
            // Called for any tap while the survey is open, including on question rows that change
            // nothing.
            listAd.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.survey, container, false)

        // The !! throws if the fragment was created without arguments.
        idQA = arguments!!.getString("idQA")
        answeredQA = arguments!!.getBoolean("answeredQA")
        nameQA = arguments!!.getString("nameQA")

        pbar = view.findViewById(R.id.survey_pbar)
        advertising = view.findViewById(R.id.survey_advertising)
        surveyList = view.findViewById(R.id.survey_list)
        listAd = SurveyRowAdapter(requireContext(), rows, this)
        surveyList.adapter = listAd

        val title = view.findViewById<TextView>(R.id.survey_title)
        title.text = nameQA

        // With no context, prefs is null, so username and token stay null and are written as JSON
        // nulls in every request.
        val prefs = this.context?.getSharedPreferences(myPrefsName, AppCompatActivity.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)

        // Shows a random ad, first after 1 s and then every 10 s once ads are available
        val adDelay = intArrayOf(1000)
        val rnd = Random()
        handlerRunnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.count() > 0) {
                    val img = BaseActivity.ads[rnd.nextInt(BaseActivity.ads.count())]
                    advertising.setImageBitmap(img)
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }
        // Starts the loop right away; each run posts itself again.
        adHandler.post(handlerRunnable as Runnable);

        // Starts the getQuestions → getAnswers → getResponses chain.
        GetQuestions()
        return view
    }

    override fun onDestroyView() {
        // The view is gone here, so pending ad posts are dropped, which also stops the
        // self-reposting loop.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Tasks already queued still run; their main-thread blocks guard on view == null.
        myExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Rebuilds rows from scratch, so any earlier selections are lost. Each question row is
     * followed by its answers, matched by idQuestion text. Answer rows get tabs 8 and isAnswer
     * true; answered is set if a response has the same idAnswer.
     */
    private fun fillList() {
        rows.clear()
        if (this.answeredQA) {
            val sr = SurveyRow()
            sr.name = "Survey Completed"
            sr.tabs = -2
            rows.add(sr)
        }
        for (quest in questions) {
            val sr = SurveyRow()
            sr.name = quest.get("question").asText()
            rows.add(sr)
            for (ans in answers) {
                if (ans.get("idQuestion").asText() == quest.get("idQuestion").asText()) {
                    val answerRow = SurveyRow()
                    answerRow.tabs = 8
                    answerRow.name = ans.get("answer").asText()
                    answerRow.idQuestion = ans.get("idQuestion").asText()
                    answerRow.idAnswer = ans.get("idAnswer").asText()
                    answerRow.isAnswer = true
                    if (this.answeredQA) {
                        for (resp in responses)
                            if (resp.get("idAnswer").asText() == ans.get("idAnswer").asText())
                                answerRow.answered = true
                    }
                    rows.add(answerRow)
                }
            }
        }
        listAd.notifyDataSetChanged()
    }

    /**
     * Sends every selected row with its idAnswer and idQuestion under "responses". The request
     * runs on the worker, and the reply is handled on the main thread.
     */
    private fun StoreResponses() {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            val node = om.createObjectNode()
            node.put("username", username)
            node.put("token", token)
            node.put("id", "storeResponse")
            val resArr = om.createArrayNode()
            for (row in rows) {
                if (row.selected) {
                    val res = om.createObjectNode()
                    res.put("username", username)
                    res.put("idAnswer", row.idAnswer)
                    res.put("idQuestion", row.idQuestion)
                    resArr.add(res)
                }
            }
            node.set<JsonNode>("responses", resArr)
            val resp = utils.doPost(node, "QandA")
            myHandler.post {
                // The fragment's view may be destroyed before this runs; touching pbar or the
                // navigation controller then would fail.
                if (view == null) return@post
                pbar.visibility = View.GONE
                // resp can be null, and a reply without "result" falls to the Toast.
                if (resp?.get("result") != null) {
                    val builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!)
                                .navigate(R.id.action_Survey_to_MainScreen)
                        }
                        "ok" -> {
                            builder.setMessage("You have successfully completed the survey!")
                            builder.setPositiveButton("Ok") { _, _ ->
                                val bundle = Bundle()
                                bundle.putString("idQA", idQA)
                                bundle.putBoolean("answeredQA", true)
                                bundle.putString("nameQA", nameQA)
                                Navigation.findNavController(view!!)
                                    .navigate(R.id.action_SurveyDetail_to_SurveyDetail, bundle)
                            }
                        }
                        else -> {
                            builder.setMessage("Error submitting survey .. Please try again later")
                            builder.setPositiveButton("Continue") { _, _ -> }
                        }
                    }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                } else
                    Toast.makeText(context, requireContext().getString(R.string.error_on_http_post), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * resp is captured by the task and read inside the posted block. If doPost throws, it stays an
     * empty object with no "result", so the error Toast is shown.
     */
    private fun GetQuestions() {
        pbar.visibility = View.VISIBLE
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                val node = om.createObjectNode()
                node.put("username", username)
                node.put("token", token)
                node.put("id", "getQuestions")
                node.put("idQA", idQA)
                node.put("enable", true)
                resp = utils.doPost(node, "QandA")
            } catch (e: Exception) { Log.e(logTag, "", e) }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp?.get("result") != null) {
                    // Results other than "loggedoff" and "ok" do nothing beyond hiding the
                    // progress bar.
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!)
                                .navigate(R.id.action_Survey_to_MainScreen)
                        }
                        "ok" -> {
                            // Without "qa_questions" the chain stops here and the list stays
                            // empty.
                            if (resp?.get("qa_questions") != null) {
                                questions = resp.get("qa_questions") as ArrayNode
                                GetAnswers()
                            }
                        }
                    }
                } else
                    Toast.makeText(context, requireContext().getString(R.string.error_processing), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sends the idQuestion of each loaded question as an array, so it relies on questions being
     * set by GetQuestions first.
     */
    private fun GetAnswers() {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            var resp: JsonNode = om.createObjectNode()
            try {
                val node = om.createObjectNode()
                val idQuestions = om.createArrayNode()
                // questions is read on the worker thread. It was assigned on the main thread
                // before this task was submitted.
                for (quest in questions) {
                    idQuestions.add(quest.get("idQuestion").asText())
                }
                node.put("username", username)
                node.put("token", token)
                node.put("id", "getAnswers")
                node.put("idQA", idQA)
                node.set<JsonNode>("idQuestion", idQuestions)
                node.put("enable", true)
                resp = utils.doPost(node, "QandA")
            } catch (e: Exception) {Log.e(logTag, "", e)}
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp?.get("result") != null) {
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!)
                                .navigate(R.id.action_Survey_to_MainScreen)
                        }
                        "ok" -> {
                            // Stored before GetResponses, because fillList needs both questions
                            // and answers.
                            answers = resp.get("qa_answers") as ArrayNode
                            GetResponses()
                        }
                    }
                } else
                    Toast.makeText(context, requireContext().getString(R.string.error_processing), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Requests the saved responses for idQA; the last step of the load chain.
     */
    private fun GetResponses() {
        pbar.visibility = View.VISIBLE
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                val node = om.createObjectNode()
                val idQuestions = om.createArrayNode()
                for (quest in questions) {
                    idQuestions.add(quest.get("idQuestion").asText())
                }
                node.put("username", username)
                node.put("token", token)
                node.put("id", "getResponses")
                node.put("idQA", idQA)
                resp = utils.doPost(node, "QandA")
            } catch (e: Exception) {Log.e(logTag, "", e)}
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp?.get("result") != null) {
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!)
                                .navigate(R.id.action_Survey_to_MainScreen)
                        }
                        "ok" -> {
                            answered = resp.get("answered") as ArrayNode
                            responses = resp.get("responses") as ArrayNode
                            // Runs only after questions, answers and responses are all set.
                            fillList()
                        }
                    }
                } else
                    Log.e(logTag, "error processing")
            }
        }
    }
}
