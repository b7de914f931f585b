/*
 * Walks the survey flow: the list, the question screen, picking one option per question,
 * submitting, and the read-only view afterwards. Rows are compared through seen, which joins a
 * row's visible texts with slashes, so an option reads as mark and label, such as "●/Satisfied".
 * Holding QandA calls checks that late answers leave navigation alone.
 */
package com.jalvevan.amplia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyTest : Screens() {
    private fun listed(main: MainActivity, min: Int = 1) = rows(main, R.id.survey_list, min).map(::seen)

    @Test
    fun answersSurveyAndReopensItReadOnly() {
        val main = login()
        drawer(main, R.id.survey)
        assertEquals(R.id.Survey, destination(main))
        assertEquals(listOf("Customer satisfaction"), listed(main))
        val list = shown(main)
        tap(main, R.id.survey_list, 0)
        assertFalse(adsQueued(list))
        val detail = shown(main)
        // Before submitting, question 1 is at 0 with options 1 to 3, question 2 at 4 with options
        // 5 to 7, and question 3 at 8 with options 9 and 10, then Submit at 11. Tapping 2, 6 and 9
        // picks the matching marks in the completed list below.
        tap(main, R.id.survey_list, 2, 6, 9)
        assertEquals("Submit", listed(main, 12).last())
        tap(main, R.id.survey_list, 11)
        waitFor("dialog") { dialog() != null }
        assertEquals("You have successfully completed the survey!", dialogText())
        dialogOk()
        assertFalse(adsQueued(detail))
        val completed = listOf("Survey Completed", "How satisfied are you with your internet service?", "○/Very satisfied", "●/Satisfied",
            "○/Not satisfied", "How would you rate our customer support?", "○/Excellent", "●/Good", "○/Poor",
            "Would you recommend Amplia to a friend?", "●/Yes", "○/No")
        assertEquals(completed, listed(main, 12))
        // The answered view is read-only, so tapping an option leaves every row unchanged.
        tap(main, R.id.survey_list, 10)
        assertEquals(completed, listed(main))
        back(main)
        assertEquals(R.id.Survey, destination(main))
        // Back on the survey list, its ads are queued again, and the list soon marks the survey as
        // answered.
        assertTrue(adsQueued(list))
        waitFor("answered mark") { listed(main) == listOf("Customer satisfaction/Answered") }
    }

    @Test
    fun surveyShownAgainListsEachQuestionOnce() =
        detailShownAgainListsEachRowOnce(R.id.survey, R.id.survey_list, 11, R.id.SurveyDetail, R.id.survey_pbar)

    @Test
    fun loggedOffAnswerAfterLeavingSurveysIsDropped() {
        val main = login()
        hold(api.ids["QandA"]!!, "getQA") { api.result("loggedoff") }
        drawer(main, R.id.survey)
        answerAfter { back(main) }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun submitAnswerAfterLeavingTheSurveyIsDropped() {
        val main = login()
        drawer(main, R.id.survey)
        tap(main, R.id.survey_list, 0)
        tap(main, R.id.survey_list, 2, 6, 9)
        hold(api.ids["QandA"]!!, "storeResponse")
        tap(main, R.id.survey_list, listed(main, 12).indexOf("Submit"))
        answerAfter { back(main) }
        assertEquals(R.id.Survey, destination(main))
        waitFor("answered mark") { listed(main) == listOf("Customer satisfaction/Answered") }
    }

    @Test
    fun keepsOnePickPerQuestionAndOffersSubmitOnceAllAreAnswered() {
        val main = login()
        drawer(main, R.id.survey)
        tap(main, R.id.survey_list, 0)
        rows(main, R.id.survey_list, 11)
        // Tapping option 1 and then option 3 of the first question leaves only the latter picked.
        // With the third question unanswered there is no Submit row. After 10 and then 9 are
        // tapped, Yes alone is marked and Submit appears.
        tap(main, R.id.survey_list, 1, 3, 5)
        val picked = listed(main)
        assertEquals(listOf("○/Very satisfied", "○/Satisfied", "●/Not satisfied"), picked.subList(1, 4))
        assertFalse(picked.contains("Submit"))
        tap(main, R.id.survey_list, 10, 9)
        assertEquals(listOf("●/Yes", "○/No", "Submit"), listed(main).takeLast(3))
    }
}
