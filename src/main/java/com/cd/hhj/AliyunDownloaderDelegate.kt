package com.cd.hhj

/**
 * Implemented by the app; AliyunDownloader reports each file to it on the main thread.
 */
interface AliyunDownloaderDelegate {
    fun onDownloadCompleted(filePath: String)
    fun onDownloadFailed(message: String)
}
