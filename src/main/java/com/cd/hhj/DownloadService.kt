package com.cd.hhj

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService(private val request: DownloadRequest) {
    var totalReceivedLength: Long = 0L
    var currentLength: Long = 0L
    var launchCount: Int = 0

    fun resume() = CoroutineScope(Dispatchers.IO).launch {
        launch {
            var isTimedOut = false
            var connection: HttpURLConnection? = null
            var message = ""
            var success = false
            val targetFile = File(request.targetFilePath)
            if (targetFile.exists()) {
                request.onSuccess?.invoke(false, request.targetFilePath)
                return@launch
            }
            try {
                val tempFile = File(request.downloadFilePath)
                totalReceivedLength = if (tempFile.exists()) {
                    tempFile.length()
                } else if (tempFile.createNewFile()) {
                    0L
                } else {
                    message = "临时文件创建失败，请重试"
                    return@launch
                }
                connection =
                    (URL(request.sourceUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        doInput = true
                        connectTimeout = 30000
                        readTimeout = 30000
                        setRequestProperty("Connection", "Keep-Alive")
                        setRequestProperty("Keep-Alive", "timeout=30")
                        if (totalReceivedLength > 0) {
                            // Asks the server for only the bytes after those already in the temp
                            // file, so the download continues where it stopped.
                            setRequestProperty("Range", "bytes=${totalReceivedLength}-")
                        }
                    }
                connection.connect()

                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    message = "HTTP错误: $responseCode"
                    return@launch
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The server sent the whole object instead of the range, so it replaces what
                    // the temp file held.
                    totalReceivedLength = 0
                }

                val contentLength = connection.contentLength.toLong()
                currentLength = 0
                launchCount = 0
                val raf = RandomAccessFile(tempFile, "rw")
                // The file keeps only the resumed data, and writing starts at its end, so new bytes
                // follow it.
                raf.setLength(totalReceivedLength)
                raf.seek(totalReceivedLength)

                withContext(Dispatchers.IO) {
                    // Stops the download once the temp file has grown by less than 500 bytes twice
                    val timeoutJob = launch {
                        while (coroutineContext[Job]?.isActive != false) {
                            delay(1000)
                            // launchCount is reset by a second with growth, so only two slow
                            // seconds in a row end the download. currentLength starts at 0, so on a
                            // resume the first check sees the whole existing file as growth.
                            if (tempFile.length() - currentLength < 500) {
                                launchCount++
                            } else {
                                launchCount = 0
                            }
                            currentLength = tempFile.length()
                            if (launchCount >= 2) {
                                pause()
                                // Marks this stop as a timeout so the outer finally skips
                                // onFailure.
                                isTimedOut = true
                                request.onTimeout?.invoke(request.sourceUrl)
                                break
                            }
                        }
                    }

                    try {
                        connection.inputStream.use { inputStream ->
                            val buffer = ByteArray(8192)
                            var readLength: Int
                            var bytesRead = totalReceivedLength

                            while (inputStream.read(buffer).also { l -> readLength = l } != -1) {
                                // A download that pause(), cancel() or the timeout stopped writes
                                // nothing more.
                                ensureActive()
                                raf.write(buffer, 0, readLength)
                                bytesRead += readLength
                                request.onProgress?.invoke(
                                    readLength.toLong(),
                                    bytesRead,
                                    contentLength + totalReceivedLength
                                )
                            }
                        }
                        timeoutJob.cancel()
                    } finally {
                        raf.close()
                        timeoutJob.cancel()
                    }
                }
                success = tempFile.exists() && tempFile.length() > 0
            } catch (e: Exception) {
                // Cancellation from pause() or cancel() leaves message empty, so the default
                // failure text is used.
                if (e !is CancellationException) {
                    message = "下载器繁忙：${e.message}"
                }
            } finally {
                // Every exit reports its outcome unless the timeout watcher already cancelled it
                connection?.disconnect()
                if (success) {
                    request.onSuccess?.invoke(true, request.downloadFilePath)
                } else if (!isTimedOut) {
                    request.onFailure?.invoke(message.ifEmpty { "下载文件创建失败" })
                }
            }
        }
    }.also { downloadJob = it }

    private var downloadJob: Job? = null

    fun pause() {
        downloadJob?.cancel()
    }

    fun cancel() {
        downloadJob?.cancel()
        // Unlike pause(), this deletes the partial file, so the next resume() starts from zero.
        File(request.downloadFilePath).delete()
        // A download still under way may write it again, so it is deleted once more when the
        // job ends.
        downloadJob?.invokeOnCompletion { File(request.downloadFilePath).delete() }
    }

}
