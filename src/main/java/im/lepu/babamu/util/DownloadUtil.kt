/*
 * Downloads files over HTTP with OkHttp into App.INSTANCE.moErDuoDir. download sends one request
 * asynchronously and hands the saved file to callbacks on OkHttp's callback thread. downloadMusic
 * runs on a new plain thread and fetches a song, then its cover, then its lyric in that order with
 * blocking calls. It then records the resulting paths in TABLE_NAME_DOWNLOAD_MUSIC. Both methods
 * name each saved file from the URL's text after its last dot, checked by checkedFileName.
 */
package im.lepu.babamu.util

import android.content.Context
import im.lepu.babamu.App
import im.lepu.babamu.bean.Music
import org.jetbrains.anko.db.insert
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadUtil {
    /**
     * One client shared by every call of both methods.
     */
    private var okHttpClient: OkHttpClient = OkHttpClient()

    private fun checkedFileName(name: String): String {
        // Rejects names containing either path separator and the names "." and "..", so the result
        // is a single entry inside the target directory; callers catch the IOException.
        if (name.contains('/') || name.contains('\\') || name == "." || name == "..") {
            throw IOException("Invalid file name: $name")
        }
        return name
    }

    /**
     * downloadPath: URL to download from
     * fileName: name of the saved file, without extension
     * onSuccess: called with the saved file
     * onFailed: called when the request fails
     */
    fun download(
        downloadPath: String,
        fileName: String,
        onSuccess: (File) -> Unit,
        onFailed: ((Exception?) -> Unit)? = null
    ) {
        // Request.Builder.url throws on a malformed URL here, on the caller's thread, before
        // anything is enqueued or any callback runs.
        val req = Request.Builder().url(downloadPath).build()

        okHttpClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                onFailed?.invoke(e)
            }

            override fun onResponse(call: Call?, response: Response) {
                // an error answer is no file
                if (!response.isSuccessful) {
                    response.close()
                    onFailed?.invoke(IOException("HTTP ${response.code()}"))
                    return
                }
                val ext = downloadPath.substring(downloadPath.lastIndexOf(".") + 1)
                val file = try {
                    File(
                        App.INSTANCE.moErDuoDir,
                        checkedFileName(fileName + "." + ext)
                    )
                } catch (e: IOException) {
                    onFailed?.invoke(e)
                    return
                }

                // createNewFile leaves an existing file in place, and FileOutputStream then
                // truncates it, so a repeat download overwrites the earlier file.
                file.createNewFile()

                // With a null body nothing is copied, and onSuccess still receives the empty file.
                val inputStream = response.body()?.byteStream()
                FileOutputStream(file).use { outputStream ->
                    inputStream?.use { it.copyTo(outputStream) }
                }

                onSuccess(file)
            }
        })
    }

    /** The answer to req; an error answer is no file, so it throws. */
    private fun execute(req: Request): Response {
        val response = okHttpClient.newCall(req).execute()
        // An error response is closed before the throw so its connection is released; a successful
        // one is returned open for the caller to read its body.
        if (!response.isSuccessful) throw IOException("HTTP ${response.code()}").also { response.close() }
        return response
    }

    fun downloadMusic(
        context: Context,
        music: Music,
        onSuccess: () -> Unit,
        onFailed: ((Exception?) -> Unit)? = null
    ) {
        Thread {
            var path = music.file
            var coverPath = music.cover
            var lyricPath = music.lyricFile
            var req: Request? = null
            var coverReq: Request? = null
            var lyricReq: Request? = null
            try {
                // If the song URL fails to build, the next two builders never run, so the cover
                // and lyric requests stay null too; a bad cover URL likewise leaves lyricReq null.
                req = Request.Builder().url(path).build()
                coverReq = Request.Builder().url(music.cover).build()
                lyricReq = Request.Builder().url(music.lyricFile).build()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Without a song request nothing is downloaded, and onFailed receives null instead of
            // an exception.
            if (req == null) {
                onFailed?.invoke(null)
                return@Thread
            }

            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null

            try {
                val response = execute(req)

                val ext = path.substring(path.lastIndexOf(".") + 1)
                val file = File(
                    App.INSTANCE.moErDuoDir,
                    checkedFileName("${music.musicId}-${music.name}" + "." + ext)
                )

                file.createNewFile()

                inputStream = response.body()?.byteStream()
                outputStream = FileOutputStream(file)

                inputStream?.copyTo(outputStream)

                // Only after the copy succeeds does path switch to the local file. Otherwise no
                // row is stored.
                path = file.path
            } catch (e: Exception) {
                e.printStackTrace()
                onFailed?.invoke(e)
                return@Thread
            } finally {
                // Runs whether the copy finished or threw, including after the return in the catch
                // above.
                inputStream?.close()
                outputStream?.close()
            }

            // Cover and lyric failures are only printed. The path variable then keeps its remote
            // URL, and that URL is what goes into the row.
            if (coverReq != null) {
                inputStream = null
                outputStream = null
                try {
                    val response = execute(coverReq)

                    // The cover file uses the same "<musicId>-<name>" stem as the song; only the
                    // extension taken from the cover URL differs.
                    val ext = coverPath.substring(coverPath.lastIndexOf(".") + 1)
                    val file = File(
                        App.INSTANCE.moErDuoDir,
                        checkedFileName("${music.musicId}-${music.name}" + "." + ext)
                    )

                    file.createNewFile()

                    inputStream = response.body()?.byteStream()
                    outputStream = FileOutputStream(file)

                    inputStream?.copyTo(outputStream)

                    coverPath = file.path
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            }

            if (lyricReq != null) {
                inputStream = null
                outputStream = null
                try {
                    val response = execute(lyricReq)

                    // The lyric file uses the same stem as the song and cover files, with the
                    // lyric URL's extension.
                    val ext = lyricPath.substring(lyricPath.lastIndexOf(".") + 1)
                    val file = File(
                        App.INSTANCE.moErDuoDir,
                        checkedFileName("${music.musicId}-${music.name}" + "." + ext)
                    )

                    file.createNewFile()

                    inputStream = response.body()?.byteStream()
                    outputStream = FileOutputStream(file)

                    inputStream?.copyTo(outputStream)

                    lyricPath = file.path
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            }

            // The row is inserted once the song is saved, whatever became of its cover and lyric.
            context.database.use {
                insert(
                    TABLE_NAME_DOWNLOAD_MUSIC,
                    "musicId" to music.musicId,
                    "name" to music.name,
                    "cover" to coverPath,
                    "file" to path,
                    "lyricFile" to lyricPath
                )
            }
            // Runs on this background thread after the insert, so callers must switch threads
            // themselves before touching the UI.
            onSuccess()
        }.start()
    }
}
