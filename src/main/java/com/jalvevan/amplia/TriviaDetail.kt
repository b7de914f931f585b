/*
 * Shows one trivia quiz as a list of question rows, each followed by its answer rows. The user
 * picks one answer per question and submits; when the screen is opened with answeredQA set, it
 * shows the stored choices with a score instead. onCreateView reads the arguments and saved
 * credentials, starts a rotating ad banner and calls getQuestions, which chains to getAnswers and
 * then getResponses. Each of these posts a request on a single background thread and handles the
 * reply on the main thread, and the last one builds the rows through fillList. Row taps arrive
 * through viewDetail, which tracks selections in the shared rows list, adds a Submit row once
 * every question has an answer, and sends the choices through storeResponses when that row is
 * tapped.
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

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.TriviaRowAdapter
import com.jalvevan.amplia.beans.TriviaRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode

import java.util.ArrayList
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implements TriviaRowAdapter.TriviaInt so the adapter can report row taps back through
 * viewDetail.
 */
class TriviaDetail : Fragment(), TriviaRowAdapter.TriviaInt {

    /**
     * Name of the SharedPreferences file that onCreateView reads for the username and token sent
     * with every request.
     */
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-TriviaDetails"
    private lateinit var pbar: ProgressBar
    private lateinit var triviaList: ListView
    private lateinit var listAd: TriviaRowAdapter
    /**
     * Main-thread handler that drives the ad rotation; onDestroyView removes all of its pending
     * callbacks and messages.
     */
    private val adHandler = Handler(Looper.getMainLooper())
    private var handlerRunnable: Runnable? = null
    private val om = ObjectMapper()
    private val utils = Utils()
    lateinit var advertising: ImageView
    private var username: String? = null
    private var token: String? = null
    private var idQA: String? = null
    private var answeredQA = false
    private var nameQA: String? = null
    /**
     * Backing list handed to the adapter itself, so the fragment edits it in place and then calls
     * notifyDataSetChanged. It holds question rows and answer rows, plus either a Score row at the
     * top or a Submit row at the end when one applies.
     */
    private val rows = ArrayList<TriviaRow>()
    /**
     * Each of these arrays is replaced wholesale by a server reply: questions in getQuestions,
     * answers in getAnswers, and responses in getResponses, which fillList matches against answers
     * by idAnswer.
     */
    private var questions = om.createArrayNode()
    private var answers = om.createArrayNode()
    private var answered = om.createArrayNode()
    private var responses = om.createArrayNode()
    /**
     * One worker thread, so requests run one at a time in the order they are submitted; it is shut
     * down in onDestroy.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posts request results back to the main thread, where views may be touched.
     */
    private val myHandler = Handler(Looper.getMainLooper())

    /**
     * Does nothing at all in answered mode, so shown results can't be changed. A tap on the Submit
     * row sends the choices; a tap on an answer row selects it and clears the other answers of the
     * same question. Taps on question rows only refresh the list.
     */
    override fun viewDetail(position: Int) {
        if(!answeredQA) {
            if(rows[position].name == "Submit"){
                storeResponses()
            }else {
                if (rows[position].isAnswer) {
                    // count ends as the number of selected rows, and because each question keeps
                    // at most one selected answer, it equals the number of questions answered.
                    // Example: with 3 questions and one answer chosen for each, count is 3, which
                    // matches questions.size(), so a Submit row is appended.
                    var count = 0
                    var submited = false
                    rows[position].selected = true
                    for (i in rows.indices) {
                        if (rows[i].name == "Submit")
                            submited = true
                        if (i != position && rows[i].idQuestion == rows[position].idQuestion)
                            rows[i].selected = false
                        if (rows[i].selected)
                            count++
                    }
                    // The submited flag keeps a second Submit row from being added when the user
                    // re-picks an answer after all questions are already answered.
                    if (questions.size() == count && !submited) {
                        val row = TriviaRow()
                        row.name = "Submit"
                        row.tabs = -1
                        rows.add(row)
                    }
                }
            }
            listAd.notifyDataSetChanged()
        }
    }

    /**
     * Returns the same handler the ad runnable uses, so anything posted through it is also cleared
     * in onDestroyView.
     */
    internal fun getAdHandler(): Handler {
        return adHandler
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.trivia, container, false)
        // The !! requires the fragment to be created with an arguments bundle; storeResponses
        // supplies idQA, answeredQA and nameQA when it reopens this screen. A missing answeredQA
        // key reads as false.
        idQA = arguments!!.getString("idQA")
        answeredQA = arguments!!.getBoolean("answeredQA")
        nameQA = arguments!!.getString("nameQA")
        pbar = view.findViewById(R.id.trivia_pbar)
        advertising = view.findViewById(R.id.trivia_advertising)
        triviaList = view.findViewById(R.id.trivia_list)
        listAd = TriviaRowAdapter(requireContext(), rows, this)
        triviaList.adapter = listAd
        view.findViewById<TextView>(R.id.trivia_title).text = nameQA

        // With no context or no stored keys, username and token stay null and go into each request
        // that way.
        val prefs = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)

        //Handler for the ads to be shown, delay in milliseconds
        val adDelay = intArrayOf(1000)
        val random = Random()
        // The delay lives in a one-element array so the runnable can change it. While
        // BaseActivity.ads is empty, the runnable checks again every 1000 ms. Once ads exist, it
        // shows a random one and from then on repeats every 10000 ms, rescheduling itself on each
        // run until onDestroyView clears the handler.
        handlerRunnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val choice = random.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[choice])
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(this, adDelay[0].toLong()) //set next execution time
            }
        }
        adHandler.post(handlerRunnable!!)

        // Starts the getQuestions, getAnswers, getResponses chain; the list stays empty until the
        // last step succeeds.
        getQuestions()
        return view
    }

    override fun onDestroyView() {
        // Passing null removes every pending callback and message, which stops the
        // self-rescheduling ad runnable from touching a released view.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // A request that is queued or already running still finishes, but its main-thread post
        // returns early through the view == null check.
        myExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Rebuilds rows from questions and answers. Each question row is followed by the answers whose
     * idQuestion matches, in the order the server returned them. In answered mode, each answer row
     * also gets its correct flag and is marked answered when a stored response has the same
     * idAnswer.
     */
    private fun fillList() {
        rows.clear()
        var score = 0
        var questionCounter = 0
        for(questionNode in questions) {
            questionCounter++
            val row = TriviaRow()
            row.name = questionNode.get("question").asText()
            rows.add(row)
            for(answerNode in answers) {
                if(answerNode.get("idQuestion").asText() == questionNode.get("idQuestion")
                        .asText()) {
                    val rowA = TriviaRow()
                    rowA.isResults = true
                    rowA.tabs = 8
                    rowA.name = answerNode.get("answer").asText()
                    if(answeredQA)
                        rowA.correct = answerNode.get("correct").asBoolean()
                    rowA.idQuestion = questionNode.get("idQuestion").asText()
                    rowA.idAnswer = answerNode.get("idAnswer").asText()
                    rowA.isAnswer = true
                    if(answeredQA) {
                        for(response in responses){
                            if(response.get("idAnswer").asText() == answerNode.get("idAnswer").asText()){
                                rowA.answered = true
                                if(rowA.correct)
                                    score++
                                break
                            }
                        }
                    }
                    rows.add(rowA)
                }
            }
        }
        // score counts the correct answers the user chose, and questionCounter counts the
        // questions. Example: 3 questions with 2 correct picks puts a row reading Score 2/3 at the
        // top.
        if(answeredQA){
            val row = TriviaRow()
            row.name = "Score $score/$questionCounter"
            row.tabs = -1
            rows.add(0,row)
        }
        listAd.notifyDataSetChanged()
    }
    /**
     * Runs the request on myExecutor and handles the reply on the main thread. resp starts as an
     * empty object, so a thrown request leaves result missing and shows the HTTP error toast.
     * result is compared case-insensitively: loggedoff sends the user to the main screen, and ok
     * with a qa_questions array stores the array and moves on to getAnswers. Any other value
     * leaves the screen as it is, with the progress bar hidden.
     */
    private fun getQuestions(){
        pbar.visibility = View.VISIBLE
        myExecutor.execute {

            var resp: JsonNode = om.createObjectNode()

            try {
                val req = om.createObjectNode()
                req.put("username", username)
                req.put("token", token)
                req.put("id", "getQuestions")
                req.put("idQA", idQA)
                req.put("enable", true)
                resp = utils.doPost(req, "QandA")
            } catch (error: Exception) {
                Log.e(logTag,"",error)
            }
            myHandler.post {
                // The view may have been destroyed while the request ran. Without this return,
                // pbar and requireContext would be used on a released view or a detached fragment.
                if (view == null) return@post
                pbar.visibility = View.GONE
                if(resp.get("result") != null) {
                    var result =  resp.get("result").asText()
                    result = result.lowercase()

                    if(result == "loggedoff"){
                        Log.e(logTag,"logged off")
                        //Go to the main screen to log out
                        Navigation.findNavController(view!!)
                                .navigate(R.id.action_Trivia_to_MainScreen)
                    } else if (result == "ok") {
                        if(resp.get("qa_questions") != null) {
                            questions = resp.get("qa_questions") as ArrayNode
                            getAnswers()
                        }
                    }
                }else{
                    val msg = requireContext().getString(R.string.error_on_http_post)
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun getAnswers(){
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            // Collects each question's idQuestion as text so the request names exactly these
            // questions; questions was set on the main thread before this task was queued.
            val idQuestion = om.createArrayNode()
            for (question in questions) {
                idQuestion.add(question.get("idQuestion").asText())
            }
            var resp: JsonNode = om.createObjectNode()

            try {
                val req = om.createObjectNode()
                req.put("username", username)
                req.put("token", token)
                req.put("id", "getAnswers")
                req.put("idQA", idQA)
                req.set<JsonNode>("idQuestion", idQuestion)
                req.put("enable", true)
                resp = utils.doPost(req, "QandA")
            } catch (error: Exception) {
                Log.e(logTag,"",error)
            }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if(resp.get("result") != null) {
                    var result =  resp.get("result").asText()
                    result = result.lowercase()

                    if(result == "loggedoff"){
                        Log.e(logTag,"logged off")
                        //Go to the main screen to log out
                        Navigation.findNavController(view!!)
                                .navigate(R.id.action_Trivia_to_MainScreen)
                    } else if (result == "ok") {
                        answers = resp.get("qa_answers") as ArrayNode
                        // Answers must be stored before the responses arrive, because fillList
                        // looks up responses through these answer rows.
                        getResponses()
                    }
                }else{
                    val msg = requireContext().getString(R.string.error_on_http_post)
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    /**
     * Fetches the stored responses for idQA. This step runs even when the screen is not in
     * answered mode, but fillList reads responses only when answeredQA is set. A failed request
     * shows the processing error toast rather than the HTTP one.
     */
    private fun getResponses(){
        pbar.visibility = View.VISIBLE
        myExecutor.execute {

            var resp: JsonNode = om.createObjectNode()

            try {
                val req = om.createObjectNode()
                val idQuestion = om.createArrayNode()
                for(question in questions)
                    idQuestion.add(question.get("idQuestion").asText())
                req.put("username", username)
                req.put("token", token)
                req.put("id", "getResponses")
                req.put("idQA", idQA)
                resp = utils.doPost(req, "QandA")
            } catch (error: Exception) {
                Log.e(logTag,"",error)
            }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if(resp.get("result") != null) {
                    var result =  resp.get("result").asText()
                    result = result.lowercase()

                    if(result == "loggedoff"){
                        Log.e(logTag,"logged off")
                        //Go to the main screen to log out
                        Navigation.findNavController(view!!)
                                .navigate(R.id.action_Trivia_to_MainScreen)
                    } else if (result == "ok") {
                        answered = resp.get("answered") as ArrayNode
                        responses = resp.get("responses") as ArrayNode
                        fillList()
                    }
                }else{
                    val msg = requireContext().getString(R.string.error_processing)
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sends one entry for each selected row, carrying username, idAnswer and idQuestion. Only
     * answer rows are ever selected, so the Submit and question rows are never sent. Once a reply
     * with a result arrives, a dialog is built: ok offers a button that reopens this screen in
     * answered mode, and any result other than ok or loggedoff shows a try-again message.
     */
    private fun storeResponses(){
        pbar.visibility = View.VISIBLE
        myExecutor.execute {

            var resp: JsonNode = om.createObjectNode()
            try {
                val req = om.createObjectNode()
                req.put("username", username)
                req.put("token", token)
                req.put("id", "storeResponse")
                val selected = om.createArrayNode()
                for(row in rows){
                    if(row.selected){
                        val response = om.createObjectNode()
                        response.put("username", username)
                        response.put("idAnswer", row.idAnswer)
                        response.put("idQuestion", row.idQuestion)
                        selected.add(response)
                    }
                }
                req.set<JsonNode>("responses", selected)
                resp = utils.doPost(req, "QandA")
            } catch (error: Exception) {
                Log.e(logTag,"",error)
            }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if(resp.get("result") != null) {
                    val builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
                    var result =  resp.get("result").asText()
                    result = result.lowercase()
                    if(result == "loggedoff"){
                        Log.e(logTag,"logged off")
                        //Go to the main screen to log out
                        Navigation.findNavController(view!!)
                                .navigate(R.id.action_Trivia_to_MainScreen)
                    } else if (result == "ok") {
                        builder.setMessage("You have successfully completed the trivia!")
                        // Navigating to this same destination with answeredQA set to true loads
                        // the data again and shows the score view instead of selectable answers.
                        builder.setPositiveButton("Ok"){ dialog, which ->
                            val bundle = Bundle()
                            bundle.putString("idQA", idQA)
                            bundle.putBoolean("answeredQA", true)
                            bundle.putString("nameQA", nameQA)
                            Navigation.findNavController(view!!)
                                    .navigate(R.id.action_TriviaDetail_to_TriviaDetail, bundle)
                        }
                    }else {
                        builder.setMessage("Error submitting survey .. Please try again later")
                        // Continue only dismisses the dialog. The selections and the Submit row
                        // stay in place, so the user can tap Submit again.
                        builder.setPositiveButton("Continue"){ dialog, which ->
                        }
                    }
                    val dialog = builder.create()
                    dialog.show()
                }else{
                    val msg = requireContext().getString(R.string.error_processing)
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
