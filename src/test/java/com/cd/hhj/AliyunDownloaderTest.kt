/*
 * Tests AliyunDownloader against OssStandIn, which serves files written under objects as
 * bucket/key, while RecordingDelegate logs each callback and turnMainLooperUntil runs the main
 * looper so posted callbacks arrive. Each test builds objects and a downloads folder, calls
 * initOSSClient, and then checks the delegate calls, the bytes on disk and the requests OssStandIn
 * logged.
 */
package com.cd.hhj

import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.OssStandIn

@RunWith(RobolectricTestRunner::class)
class AliyunDownloaderTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var objects: File
    private lateinit var folder: File
    private lateinit var oss: OssStandIn
    private val delegate = RecordingDelegate()
    /**
     * Lazy, so the downloader is built inside the test body, after Robolectric has set up the
     * application it is given.
     */
    private val downloader by lazy { AliyunDownloader(RuntimeEnvironment.getApplication(), delegate) }
    private val info = OSSBasicInfo("STS.testKeyId", "testKeySecret", "testSecurityToken")

    @Before
    fun startStandIn() {
        objects = temp.newFolder("objects")
        folder = temp.newFolder("downloads")
        oss = OssStandIn(objects)
    }

    @After
    fun stopStandIn() = oss.close()

    /** Puts an object of [size] bytes into [bucket] and returns its contents. */
    private fun putObject(key: String, size: Int = 20_000, bucket: String = "demo-bucket"): ByteArray {
        // The bytes depend on both index and key hash, so objects of the same size still differ
        // and a mix-up fails the byte comparisons.
        val bytes = ByteArray(size) { (it * 31 + key.hashCode()).toByte() }
        File(objects, "$bucket/$key").apply { parentFile.mkdirs() }.writeBytes(bytes)
        return bytes
    }

    private fun download(urls: List<String>, bucket: String? = null) {
        val before = delegate.calls.size
        downloader.initOSSClient(info, urls, bucket, folder.path)
        // Waits for one more delegate call per URL than were already logged, so it also works on a
        // second batch.
        assertTrue(turnMainLooperUntil { delegate.calls.size >= before + urls.size })
    }

    @Test
    fun batchLandsWholeFiveAtATimeResumingAPartialFileThenTakesAnotherBatch() {
        val contents = (1..7).associate { "o$it.bin" to putObject("dir/o$it.bin") }
        // o3 starts with its first 5,000 bytes in a .tmp file, so its request should carry a range
        // from 5000.
        File(folder, "o3.bin.tmp").writeBytes(contents.getValue("o3.bin").copyOf(5_000))
        // A range starting at 20,000 is past the end, so OssStandIn sends all 20,000 bytes with
        // 200; the byte check below then shows the result is not twice as long.
        File(folder, "o4.bin.tmp").writeBytes(contents.getValue("o4.bin")) // whole, so OSS answers 200
        downloader.initOSSClient(info, contents.keys.map { "http://files.example/dir/$it" }, null, folder.path)
        // Seven URLs: five start at once and two wait their turn.
        assertEquals(5, downloader.activeTaskList.size)
        assertEquals(2, downloader.pendingUrls.size)

        assertTrue(turnMainLooperUntil { delegate.calls.size >= 7 })
        assertEquals(contents.keys.map { "completed ${folder.path}/$it" }.toSet(), delegate.calls.toSet())
        contents.forEach { (name, bytes) -> assertArrayEquals(name, bytes, File(folder, name).readBytes()) }
        assertTrue(oss.requests.toString(), "demo-bucket/dir/o3.bin bytes=5000-" in oss.requests)
        // The folder ends with just the seven final names, with no .tmp files left.
        assertEquals(contents.keys.sorted(), folder.list()!!.sorted())

        val next = putObject("other/o8.bin", bucket = "my-bucket")
        // This batch names my-bucket, and putObject put o8 only there, so the download must use
        // that bucket.
        download(listOf("http://files.example/other/o8.bin"), "my-bucket")
        assertEquals("completed ${folder.path}/o8.bin", delegate.calls.last())
        assertArrayEquals(next, File(folder, "o8.bin").readBytes())
    }

    @Test
    fun emptyListAndMissingFolderAreRefused() {
        downloader.initOSSClient(info, emptyList(), null, folder.path)
        downloader.initOSSClient(info, listOf("http://files.example/dir/a.txt"), null, "${folder.path}/missing")
        downloader.initOSSClient(info, listOf("http://files.example/dir/a.txt"), null, "")
        // An empty list gives its own message, and a missing folder and an empty path both give
        // the same one.
        assertEquals(listOf("failed 下载资源为空", "failed 下载路劲不存在，请重试", "failed 下载路劲不存在，请重试"), delegate.calls)
    }

    @Test
    fun missingObjectsFailWithoutHoldingTheQueueAndPresentFileIsReportedOnce() {
        putObject("dir/a.txt")
        File(folder, "a.txt").writeText("already here")
        download((1..5).map { "http://files.example/dir/nothing$it.txt" } + "http://files.example/dir/a.txt")
        // Keeps the looper turning for one more second so that any duplicate report would show up
        // in the count.
        turnMainLooperUntil(seconds = 1) { false }
        assertEquals(setOf("completed ${folder.path}/a.txt", "failed HTTP错误: 404"), delegate.calls.toSet())
        assertEquals(6, delegate.calls.size)
        assertEquals("already here", File(folder, "a.txt").readText())
    }

    @Test
    fun emptyBucketDownloadsFromDemoBucket() {
        val bytes = putObject("dir/b.bin")
        // An empty bucket string must fall back to demo-bucket, the only bucket putObject wrote
        // to.
        download(listOf("http://files.example/dir/b.bin"), "")
        assertEquals(listOf("completed ${folder.path}/b.bin"), delegate.calls)
        assertArrayEquals(bytes, File(folder, "b.bin").readBytes())
    }

    @Test
    fun destroyDropsQueuedUrlsCancelsRunningOnesAndSilencesTheDelegate() {
        val names = (1..7).map { "d$it.bin" }
        names.forEach { putObject("dir/$it", size = 200_000) }
        downloader.initOSSClient(info, names.map { "http://files.example/dir/$it" }, null, folder.path)
        // destroy() runs straight after the start, while the five larger objects are still in
        // flight and two URLs are queued.
        downloader.destroy()

        turnMainLooperUntil(seconds = 3) { false }
        assertEquals(emptyList<String>(), delegate.calls)
        // Neither final files nor .tmp files may remain; the request log is the message if this
        // fails.
        assertEquals(oss.requests.toString(), emptyList<String>(), folder.listFiles()!!.map { "${it.name}:${it.length()}" })
        // d6 and d7 were only queued, so OssStandIn must never have seen them.
        assertTrue(oss.requests.toString(), oss.requests.none { "d6" in it || "d7" in it })
    }
}
