/*
 * Downloads a list of Alibaba Cloud OSS objects into an existing local folder, running at most
 * five transfers at once. initOSSClient builds a client from temporary STS credentials and hands
 * the URL list to startDownload, which checks its input and fills the pendingUrls queue.
 * startNextBatch then moves URLs from that queue into activeTaskList, up to the limit. Each task's
 * callbacks are posted to mainScope, where they release the task's slot and either start the next
 * batch or call cleanupResources once both collections are empty. destroy cancels the scope and
 * every task.
 */
package com.cd.hhj

import android.content.Context
import android.net.Uri
import android.util.Log

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AliyunDownloader(private val context: Context, internal var delegate: AliyunDownloaderDelegate? = null) {

    /**
     * Every callback that changes the queue or the task map is posted here. cleanupResources
     * replaces this scope after cancelling it, because a cancelled scope cannot launch new work.
     */
    private var mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 阿里云 OSS 配置
    companion object {
        private const val DEFAULT_DOMAIN = "http://files.example/"
        private const val ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com"
        private const val BUCKET_NAME = "demo-bucket"
        // The same cap limits both the number of entries in activeTaskList and the client's
        // maxConcurrentRequest.
        private const val MAX_CONCURRENT_TASKS = 5 // 最大并发数量
    }

    private var ossClient: OSSClient? = null

    private var bucketName: String = ""

    /**
     * This is a FIFO queue of URLs that have not started yet. startNextBatch takes items from
     * index 0.
     */
    internal val pendingUrls = mutableListOf<String>()

    /**
     * Tasks are keyed by the presigned URL, not the caller's URL, and every callback looks its
     * task up by that key.
     */
    internal val activeTaskList = mutableMapOf<String, DownloadService>()

    /**
     * 初始化并启动下载任务
     * @param info OSS 临时鉴权信息
     * @param urls 需要下载的 URL 集合
     * @param bucket 存储桶名称，为空时使用默认值
     * @param folderPath 本地文件存储路径
     */
    fun initOSSClient(info: OSSBasicInfo, urls: List<String>, bucket: String?, folderPath: String) {
        // 1. 存储桶名称为空时使用默认值
        bucketName = if (bucket.isNullOrEmpty()) BUCKET_NAME else bucket

        // 2. 释放现有的 ossClient 实例，以便重新创建
        if (ossClient != null) {
            ossClient = null
        }

        // 3. 创建 ClientConfiguration
        val conf = ClientConfiguration().apply {
            // 重试次数：失败后重试1次
            maxErrorRetry = 1
            // 连接超时时间（毫秒）：30秒 * 1000
            connectionTimeout = 30 * 1000
            // 读取超时时间（毫秒）：30秒 * 1000
            socketTimeout = 30 * 1000
            // 并发请求数：同时发起的最大请求数
            maxConcurrentRequest = MAX_CONCURRENT_TASKS
        }

        val credentialProvider = OSSStsTokenCredentialProvider(info.accessKeyId, info.accessKeySecret, info.securityToken)

        // 5. 初始化 OSSClient
        try {
            // If this constructor throws, ossClient stays null. startDownload still runs,
            // presigning then returns null, and no task is created for any URL.
            val client = OSSClient(context, ENDPOINT, credentialProvider, conf)
            client.setRegion("cn-shenzhen") // 设置区域
            ossClient = client
        } catch (e: Exception) {
            Log.d("TAG", "鉴权失败: ${e.message}")
        }

        // 6. 准备下载任务
        startDownload(urls, folderPath)
    }

    private fun startDownload(urls: List<String>, folderPath: String){
        // 1. 准备下载任务
        if (urls.isEmpty()) {
            delegate?.onDownloadFailed("下载资源为空")
            return
        }

        // The folder must already exist. Nothing here creates it.
        if (folderPath.isEmpty() || !File(folderPath).exists()) {
            delegate?.onDownloadFailed("下载路劲不存在，请重试")
            return
        }

        // This clears state left over from any earlier run before the new queue is filled.
        pendingUrls.clear()
        pendingUrls.addAll(urls)
        activeTaskList.clear()
        startNextBatch(folderPath)
    }

    /**
     *  开始下一批数据
     */
    internal fun startNextBatch(folderPath: String) {
            // For example, with 12 URLs the first pass starts 5 and leaves 7 queued. After that,
            // each finished or failed task pulls in one more URL.
            while (activeTaskList.size < MAX_CONCURRENT_TASKS && pendingUrls.isNotEmpty()) {
                // 获取并移除队列中的第一个元素
                val url = pendingUrls.firstOrNull()

                if (url != null) {
                    pendingUrls.removeAt(0)
                    setDownloadOperation(url, folderPath)
                } else {
                    break
                }
            }
    }

    private fun setDownloadOperation(url: String, folderPath: String) {
        try {
            // 2. 解析路径
            val uri = Uri.parse(url)
            val pureURL = uri.buildUpon().clearQuery().build().toString() // 纯 URL，去除参数

            // 3. 获取 objectName (去除第一个字符 / 作为阿里云 Key)
            val objectName = uri.path?.let {
                if (it.startsWith("/")) {
                    it.substring(1)
                } else {
                    it
                }
            }

            // Local names come from the last path segment only, so two URLs that end in the same
            // name map to the same local file.
            val fileName = pureURL.substringAfterLast('/')

            val localFilePath = folderPath + "/" + fileName
            // Data is written to the .tmp file and renamed to the final name only after success.
            val localTempPath = folderPath + "/" + fileName + ".tmp"

            // The signed URL expires after 30 * 60 = 1800 seconds. It is null when no client
            // exists.
            val signedUrl = ossClient?.presignConstrainedObjectURL(bucketName, objectName, 30 * 60)

            // When no URL is produced, this URL is dropped without a callback and takes no slot.
            if (signedUrl != null) {
                val model = DownloadRequest(
                    sourceUrl = signedUrl,
                    headUrl = "",
                    downloadFilePath = localTempPath,
                    targetFilePath = localFilePath,
                    onProgress = null,
                    onFailure = { msg ->
                        // 失败回调
                        updateOnMainThread {
                            delegate?.onDownloadFailed(msg)
                            // A failed task frees its slot too, so the rest of the queue still runs.
                            if (activeTaskList.remove(signedUrl) != null) {
                                if (pendingUrls.isEmpty() && activeTaskList.isEmpty()) {
                                    cleanupResources()
                                } else {
                                    startNextBatch(folderPath)
                                }
                            }
                        }
                    },
                    onTimeout = { _ ->
                        // Restarts on the main thread, where activeTaskList is changed.
                        updateOnMainThread {
                            // A timeout calls resume() again on the same registered task.
                            activeTaskList[signedUrl]?.resume()
                        }
                    },
                    onSuccess = { result, filePath ->
                        // 成功回调
                        if (result) {

                            val toBeRenamed = File(localFilePath)
                            if (toBeRenamed.exists()) {
                                // The old final file is removed first so that renameTo can take
                                // its name.
                                toBeRenamed.delete()
                            }

                            // renameFile reports success or failure to the delegate itself.
                            renameFile(filePath, localFilePath)
                        } else {
                            // When result is false, no rename happens and filePath is reported as
                            // completed as it is.
                            updateOnMainThread {
                                delegate?.onDownloadCompleted(filePath)
                            }
                        }
                        // 7. 批次同步处理
                        // 确保在串行队列中运行，防止竞争条件
                        updateOnMainThread {
                            // The slot is freed only once. The lookup skips tasks that have
                            // already been removed.
                            activeTaskList[signedUrl]?.let { task ->
                                task.pause()
                                activeTaskList.remove(signedUrl)

                                if (pendingUrls.isEmpty() && activeTaskList.isEmpty()) {
                                    cleanupResources()
                                } else {
                                    synchronized(this@AliyunDownloader) {
                                        startNextBatch(folderPath)
                                    }
                                }
                            }
                        }
                    }
                )
                val task = DownloadService(model)
                task.resume()
                // The task is registered right after resume(). Its callbacks go through mainScope
                // before they touch this map.
                activeTaskList[signedUrl] = task
            }
        } catch (e: Exception) {
            // Any exception while setting up a single URL is reported, and the loop goes on with
            // the rest of the queue.
            delegate?.onDownloadFailed("下载任务初始化失败")
        }
    }

    fun destroy() {
        // The scope is cancelled first so that callbacks already posted do not run. It is not
        // recreated, so after this updateOnMainThread launches nothing.
        mainScope.cancel()
        cancelTask()
    }

    private fun cancelTask() {
        // 清理队列
        pendingUrls.clear()

        activeTaskList.values.forEach { task ->
            task.cancel()
        }
        activeTaskList.clear()
        ossClient = null
    }

    internal fun updateOnMainThread(block: () -> Unit) {
        // The block runs on the main dispatcher, in the order it was posted, unless mainScope has
        // been cancelled.
        mainScope.launch {
            block()
        }
    }

    internal fun cleanupResources() {
        mainScope.cancel()
        // A new scope is created so that a later initOSSClient call can post callbacks again.
        mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        activeTaskList.values.forEach { task ->
            task.cancel()
        }
        activeTaskList.clear()
        pendingUrls.clear()
        ossClient = null
    }

    /**
     * The source file is checked on the calling thread. The rename and the delegate callback run
     * in mainScope.
     */
    internal fun renameFile(sourcePath: String, targetPath: String) {
        // 创建文件对象
        val toBeRenamed = File(sourcePath)

        // 检查源文件是否存在且不是文件夹（普通文件）
        if (!toBeRenamed.exists() || toBeRenamed.isDirectory) {
            updateOnMainThread {
                delegate?.onDownloadFailed("本地无temp文件")
            }
            return
        }

        val newFile = File(targetPath)

        updateOnMainThread {
            if (toBeRenamed.renameTo(newFile)) {
                delegate?.onDownloadCompleted(targetPath)
            } else {
                delegate?.onDownloadFailed( "文件重命名失败")
            }
        }
    }
}
