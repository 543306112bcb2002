/*
 * Tests DownloadService on its own: one DownloadRequest whose callbacks push into blocking queues,
 * served either by OssStandIn or by a raw socket that stalls. The tests cover resume by range
 * after pause, cancel removing the temp file, and a stalled transfer ending in the timeout
 * callback rather than failure.
 */
package com.cd.hhj

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OssStandIn

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var oss: OssStandIn
    private lateinit var bytes: ByteArray
    private lateinit var tempFile: File
    private val events = LinkedBlockingQueue<String>()
    private val progress = LinkedBlockingQueue<List<Long>>()

    @Before
    fun startStandIn() {
        // 50,000 bytes stored as object file.bin in demo-bucket, where OssStandIn looks for it.
        bytes = ByteArray(50_000) { (it * 7).toByte() }
        File(temp.newFolder("objects", "demo-bucket"), "file.bin").writeBytes(bytes)
        oss = OssStandIn(File(temp.root, "objects"))
        tempFile = File(temp.root, "file.bin.tmp")
    }

    @After
    fun stopStandIn() = oss.close()

    /**
     * OssStandIn takes the bucket from the host's first label, demo-bucket here; each progress
     * call is logged as (written, total, expected).
     */
    private fun service(sourceUrl: String = "https://demo-bucket.oss-cn-shenzhen.aliyuncs.com/file.bin") = DownloadService(
        DownloadRequest(
            sourceUrl, "", tempFile.path, File(temp.root, "file.bin").path,
            onProgress = { written, total, expected -> progress += listOf(written, total, expected) },
            onFailure = { events += "failure $it" },
            onTimeout = { events += "timeout $it" },
            onSuccess = { result, path -> events += "success $result $path" }
        )
    )

    @Test
    fun pauseKeepsTheTempFileSoResumeContinuesByRangeAndCancelDeletesIt() {
        // The temp file starts with the first 10,000 bytes, and pause() before any resume must
        // leave them in place.
        tempFile.writeBytes(bytes.copyOf(10_000))
        val service = service()
        service.pause()
        assertEquals(10_000L, tempFile.length())

        service.resume()
        // Success reports the temp file's path, not the final path passed in the request.
        assertEquals("success true ${tempFile.path}", events.poll(20, TimeUnit.SECONDS))
        assertArrayEquals(bytes, tempFile.readBytes())
        assertEquals(listOf("demo-bucket/file.bin bytes=10000-"), oss.requests)
        // At the end, both total and expected equal the full 50,000 bytes.
        assertEquals(listOf(50_000L, 50_000L), progress.last().drop(1))
        // The first values add up to 40,000, the 50,000 less the 10,000 already present, so each
        // is the size of one chunk.
        assertEquals(40_000L, progress.sumOf { it[0] })

        service.cancel()
        assertFalse(tempFile.exists())
    }

    @Test
    fun cancelRightAfterResumeStopsTheDownload() {
        repeat(20) { // one try may miss cancel() racing the start of the job
            val service = service()
            val download = service.resume()
            service.cancel()
            // Joining the returned job makes sure that each run has ended before the next starts
            // and before the checks.
            runBlocking { download.join() }
        }
        assertFalse(tempFile.exists())
        assertTrue(events.toString(), events.none { it.startsWith("success") })
    }

    @Test
    fun stalledTransferTimesOutWithoutFailure() {
        // Port 0 picks a free loopback port; it takes a single connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val release = CountDownLatch(1)
            val stalled = thread {
                server.accept().use { socket ->
                    socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count()
                    // Promises 100,000 bytes but sends only 100, so the transfer stalls.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".toByteArray() + ByteArray(100))
                    release.await() // holds the transfer until the timeout
                    socket.getOutputStream().write(ByteArray(1_000))
                }
            }
            val url = "http://localhost:${server.localPort}/stalled.bin"
            val download = service(url).resume()
            assertEquals("timeout $url", events.poll(10, TimeUnit.SECONDS))
            // Lets the server thread write its last bytes and close, so both the thread and the
            // download can end.
            release.countDown()
            stalled.join()
            runBlocking { download.join() }
        }
        assertEquals(100L, tempFile.length()) // the stopped download writes nothing more
        // After the timeout no further event arrives, no failure in particular.
        assertNull(events.poll(1, TimeUnit.SECONDS))
    }
}
