/*
 * Holds one survey question or answer entry with its selection and answered flags, all false at
 * first.
 */
package com.jalvevan.amplia.beans

class SurveyRow {
    var idQuestion = ""
    var idAnswer = ""
    var name = ""
    var tabs = 3
    var isAnswer = false
    var selected = false
    var answered = false
    var idQA = ""
}
