/*
 * Runs the Test class's main with standard output redirected into a buffer, and checks that the
 * only text printed is "matches".
 */
package com.jalvevan.amplia

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Job 28: `mvn -q compile exec:java@regex-check` runs Test.main, which prints its verdict. */
class RegexCheckTest {
    @Test
    fun printsItsVerdict() {
        val out = ByteArrayOutputStream()
        val was = System.out
        System.setOut(PrintStream(out, true))
        try {
            com.jalvevan.amplia.Test.main(arrayOf())
        } finally {
            System.setOut(was)
        }
        assertEquals("matches", out.toString().trim())
    }
}
