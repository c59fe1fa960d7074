/*
 * Downloads an update APK over HTTP into targetFile, copying it in 8 KB chunks and sending
 * whole-percent progress to MainActivity on the main thread. On success it calls
 * markUpdateApkDownloaded. On cancellation it deletes the partial file, resets the download state
 * and rethrows. Any other failure deletes the file and is reported through
 * reportUpdateApkDownloadError, so the caller gets no exception. The connection is disconnected in
 * finally on every path.
 */
package io.nekohasekai.sfa.ui

import io.nekohasekai.sfa.utils.HTTPClient
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.startUpdateApkDownload(
    url: String,
    targetFile: File,
) {
    var connection: HttpURLConnection? = null
    try {
        connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
        connection.setRequestProperty("Accept", "*/*")
        connection.doInput = true
        connection.connect()
        val code = connection.responseCode
        // A non-2xx status becomes an exception that the generic catch handles, so the partial
        // file is deleted and the error is reported.
        if (code !in 200..299) {
            throw IllegalStateException("下载失败，HTTP $code")
        }
        // This is -1 when the server sends no length; progress is then never reported, and only
        // completion is signalled.
        val total = connection.contentLengthLong
        connection.inputStream.use { input ->
            FileOutputStream(targetFile).use { output ->
                val buffer = ByteArray(8192)
                var downloaded = 0L
                var lastPercent = -1
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, so the copy loop ends there.
                    if (read <= 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                    downloaded += read
                    if (total > 0) {
                        // For example, 4,500,000 of 9,000,000 bytes gives 50. coerceAtMost keeps
                        // the value at 100 if more bytes arrive than the server declared.
                        val percent = (downloaded * 100 / total).toInt().coerceAtMost(100)
                        // Only report progress when the percentage changes
                        if (percent != lastPercent) {
                            lastPercent = percent
                            withContext(Dispatchers.Main) {
                                reportUpdateApkProgress(percent)
                            }
                        }
                    }
                }
                output.flush()
            }
        }
        withContext(Dispatchers.Main) {
            markUpdateApkDownloaded(targetFile)
        }
    } catch (error: CancellationException) {
        runCatching { targetFile.delete() }
        // NonCancellable, since withContext in a cancelled coroutine would throw before the reset.
        withContext(NonCancellable + Dispatchers.Main) {
            resetUpdateApkDownload()
        }
        throw error
    } catch (error: Exception) {
        runCatching { targetFile.delete() }
        withContext(Dispatchers.Main) {
            reportUpdateApkDownloadError(error)
        }
    } finally {
        connection?.disconnect()
    }
}
