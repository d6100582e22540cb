/*
 * The start: runs a session file through the example host and prints each step's answer and what
 * it caused. mvn -q test -Dtest=ReceiverExample -Dsession=examples/session.txt
 */
package com.pelsania.receiver.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiverExample {
    @Test
    fun run() {
        ReceiverHost().use { host ->
            File(System.getProperty("session", "examples/session.txt")).readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .forEach { println(host.step(it)) }
        }
    }
}
