/*
 * Holds one trivia question or answer entry; its strings start empty and its selection,
 * correctness, results and answered flags start false.
 */
package com.jalvevan.amplia.beans

class TriviaRow {
    var idQuestion = ""
    var idAnswer = ""
    var name = ""
    var tabs = 3
    var isAnswer = false
    var isResults = false
    var selected = false
    var correct = false
    var answered = false
    var idQA = ""
}
