/*
 * Holds what one download task needs: the URL to fetch, the temporary and final local paths, and
 * optional progress, failure, timeout and success callbacks.
 */
package com.cd.hhj

data class DownloadRequest(
    val sourceUrl: String,//下载链接
    val headUrl: String,
    val downloadFilePath: String,//下载文件路径
    val targetFilePath: String,//重命名文件路径
    var onProgress: ((bytesWritten: Long, totalBytesWritten: Long, totalBytesExpectedToWrite: Long) -> Unit)? = null,
    var onFailure: ((errorDescription: String) -> Unit)? = null,
    var onTimeout: ((signedURLString: String) -> Unit)? = null,
    var onSuccess: ((result: Boolean, filePath: String) -> Unit)? = null
)
