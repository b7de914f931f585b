/*
 * Tests "1234." against the pattern: four digits, then the dot from the bracket set, so "matches"
 * prints.
 */
package com.jalvevan.amplia

object Test {
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            val regex = "\\d{1,4}[.\\d{1,2}]"
            if ("1234.".matches(regex.toRegex())) {
                println("matches")
            } else println("not")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
