package com.galmedex.mtlabel

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import server.MtServer

/** The backend stand-in, started once per test class loader, with the app's host settings pointed at it. */
object TestServer {
    val server: MtServer by lazy { MtServer().apply { start(0); codeInterval = 0 } }

    fun point(): MtServer {
        val host = "http://127.0.0.1:${server.port()}/"
        System.setProperty("mtlabel.server", host)
        System.setProperty("mtlabel.thirdPartyHost", host)
        return server
    }
}

/** Runs the main looper until [done] holds (network answers arrive on other threads). */
fun waitFor(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}
