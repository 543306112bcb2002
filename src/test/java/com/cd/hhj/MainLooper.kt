package com.cd.hhj

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Turns the main looper, as an app's main thread does, until done() or the time is up. */
fun turnMainLooperUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return done()
}

/** Writes down each delegate call, marked when it does not come on the main thread. */
class RecordingDelegate(private val print: Boolean = false) : AliyunDownloaderDelegate {
    val calls = CopyOnWriteArrayList<String>()

    override fun onDownloadCompleted(filePath: String) = record("completed $filePath")

    override fun onDownloadFailed(message: String) = record("failed $message")

    private fun record(call: String) {
        val line = if (Looper.myLooper() == Looper.getMainLooper()) call else "off main thread: $call"
        calls += line
        if (print) println(line)
    }
}
