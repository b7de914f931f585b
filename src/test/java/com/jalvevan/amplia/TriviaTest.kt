/*
 * Covers the trivia screens: answering and scoring, reopening a trivia already answered from
 * stored responses, one pick per question, and late or logged-off answers. Rows are compared
 * through seen, so an option reads as mark, label and, once scored, a verdict. Tests that answer
 * log in with a named account whose trivia is unanswered. The default login already has stored
 * responses, which shows as a ● after the trivia's name.
 */
package com.jalvevan.amplia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TriviaTest : Screens() {
    private fun listed(main: MainActivity, min: Int = 1) = rows(main, R.id.trivia_list, min).map(::seen)

    @Test
    fun answersTriviaAndShowsScore() {
        val main = login("mrivera")
        drawer(main, R.id.trivia)
        assertEquals(listOf("Internet basics"), listed(main))
        val list = shown(main)
        tap(main, R.id.trivia_list, 0)
        assertEquals(R.id.TriviaDetail, destination(main))
        assertFalse(adsQueued(list))
        val detail = shown(main)
        // Before submitting, question 1 is at 0 with options 1 to 3, question 2 at 4 with options
        // 5 and 6, and question 3 at 7 with options 8 to 10. Picks 1, 6 and 9 are right, wrong and
        // wrong, giving Score 1/3. In the scored view, ● marks each correct answer, √ a correct
        // pick and × a wrong pick.
        tap(main, R.id.trivia_list, 1, 6, 9)
        tap(main, R.id.trivia_list, listed(main, 12).indexOf("Submit"))
        waitFor("dialog") { dialog() != null }
        assertEquals("You have successfully completed the trivia!", dialogText())
        dialogOk()
        assertFalse(adsQueued(detail))
        assertEquals(listOf("Score 1/3", "What does Mbps measure?", "●/Megabits per second/√", "○/Megabytes per second",
            "○/Messages per second", "Which Wi-Fi band reaches farther through walls?", "●/2.4 GHz/correct answer", "○/5 GHz/×",
            "Which is the strongest Wi-Fi password?", "○/amplia123", "○/password/×", "●/T7#qv!9Lm2@x/correct answer"), listed(main, 12))
    }

    @Test
    fun answeredTriviaIsMarkedAndScoredFromStoredResponses() {
        val main = login()
        drawer(main, R.id.trivia)
        // The trailing ● marks a trivia already answered. Its detail opens scored, and tapping an
        // option then changes nothing.
        assertEquals(listOf("Internet basics/●"), listed(main))
        tap(main, R.id.trivia_list, 0)
        val scored = listed(main, 12)
        assertEquals("Score 2/3", scored[0])
        assertEquals(listOf("●/2.4 GHz/correct answer", "○/5 GHz/×"), scored.subList(6, 8))
        tap(main, R.id.trivia_list, 3)
        assertEquals(scored, listed(main))
    }

    @Test
    fun keepsOnePickPerQuestionAndOffersSubmitOnceAllAreAnswered() {
        val main = login("mrivera")
        drawer(main, R.id.trivia)
        tap(main, R.id.trivia_list, 0)
        rows(main, R.id.trivia_list, 11)
        tap(main, R.id.trivia_list, 1, 2, 5)
        val picked = listed(main)
        assertEquals(listOf("○/Megabits per second", "●/Megabytes per second"), picked.subList(1, 3))
        assertFalse(picked.contains("Submit"))
        tap(main, R.id.trivia_list, 10, 8)
        assertEquals(listOf("●/amplia123", "○/password", "○/T7#qv!9Lm2@x", "Submit"), listed(main).takeLast(4))
    }

    @Test
    fun triviaShownAgainListsEachQuestionOnce() =
        detailShownAgainListsEachRowOnce(R.id.trivia, R.id.trivia_list, 12, R.id.TriviaDetail, R.id.trivia_pbar)

    @Test
    fun loggedOffAnswerToSubmitGoesToMainScreen() {
        val main = login("mrivera")
        drawer(main, R.id.trivia)
        tap(main, R.id.trivia_list, 0)
        tap(main, R.id.trivia_list, 1, 6, 9)
        // The account's token is cleared in api before submitting, and the app must then end on
        // the main screen.
        api.users["mrivera"]!!.token = null
        tap(main, R.id.trivia_list, listed(main, 12).indexOf("Submit"))
        settle()
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun loggedOffAnswerAfterLeavingTriviaIsDropped() {
        val main = login()
        hold(api.ids["QandA"]!!, "getResponses") { api.result("loggedoff") }
        drawer(main, R.id.trivia)
        answerAfter { back(main) }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun failedRequestAfterLeavingTriviaIsDropped() {
        val main = login()
        // Here getQA answers with an empty object instead of a logged-off result, so the late
        // answer is a failed request.
        hold(api.ids["QandA"]!!, "getQA") { api.obj() }
        drawer(main, R.id.trivia)
        answerAfter { back(main) }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun loggedOffAnswerAfterLeavingTheTriviaIsDropped() {
        val main = login()
        drawer(main, R.id.trivia)
        // getQuestions is held only after the list has loaded, so the list itself is unaffected.
        // The late answer must leave the app on the trivia list.
        hold(api.ids["QandA"]!!, "getQuestions") { api.result("loggedoff") }
        tap(main, R.id.trivia_list, 0)
        answerAfter { back(main) }
        assertEquals(R.id.Trivia, destination(main))
    }
}
