package com.tornerix.notifyme.data.update

import android.content.Context
import com.tornerix.notifyme.BuildConfig
import com.tornerix.notifyme.data.model.UpdateManifest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateRepository(
    private val context: Context,
    private val json: Json,
    private val okHttpClient: OkHttpClient
) {
    suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BuildConfig.NOTIFYME_UPDATE_MANIFEST_URL).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) {
                "Update check failed with HTTP ${response.code}"
            }
            json.decodeFromString(UpdateManifest.serializer(), response.body!!.string())
        }
    }

    fun currentVersionCode(): Int = BuildConfig.VERSION_CODE

    /**
     * Writes into the cache folder that res/xml/file_paths.xml shares, so the installer can read
     * the file through the FileProvider. Progress is reported in whole percent, 0 to 100.
     */
    suspend fun downloadApk(manifest: UpdateManifest, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(manifest.apkUrl).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) {
                "APK download failed with HTTP ${response.code}"
            }
            val body = response.body!!
            val target = File(File(context.cacheDir, "updates").apply { mkdirs() }, "NotifyMe-${manifest.versionName}.apk")
            val total = body.contentLength()
            var copied = 0L
            onProgress(0)
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        if (total > 0) onProgress((copied * 100 / total).toInt())
                    }
                }
            }
            onProgress(100)
            target
        }
    }
}
