package com.cd.hhj

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.OssStandIn

/**
 * The library's example, an app under Robolectric: it serves the folder -Dobjects names through the
 * OSS stand-in (<objects>/<bucket>/<key>), downloads the comma-separated -Durls from -Dbucket
 * (optional) into -Dfolder, and prints each delegate call as it comes. Not run by the test command:
 * mvn -B test -Dtest=DownloadExample -Dobjects=... -Durls=http://files.example/dir/a.txt,... -Dfolder=...
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun run() {
        val urls = System.getProperty("urls", "").split(',').filter { it.isNotEmpty() }
        val delegate = RecordingDelegate(print = true)
        OssStandIn(File(System.getProperty("objects"))).use {
            val downloader = AliyunDownloader(RuntimeEnvironment.getApplication(), delegate)
            val info = OSSBasicInfo("STS.exampleKeyId", "exampleKeySecret", "exampleSecurityToken")
            downloader.initOSSClient(info, urls, System.getProperty("bucket"), System.getProperty("folder"))
            val started = downloader.activeTaskList.isNotEmpty()
            turnMainLooperUntil(seconds = 600) { !started || delegate.calls.size >= urls.size }
        }
    }
}
