package one.phobos.omnichan.image

import android.os.Handler
import android.os.Looper

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Download progress of images that Glide fetches through OkHttp. A listener is registered for a
 * URL; the network interceptor made by interceptor() (installed in Glide's OkHttp client, see
 * createClient()) reports the bytes read for that URL on the main thread, at most once per
 * getGranularityPercentage() percent.
 */
object DownloadProgress {

    interface Listener {
        fun update(bytesRead: Long, totalBytes: Long)
        fun getGranularityPercentage(): Float
    }

    private val listeners = HashMap<String, Listener>()
    private val progresses = HashMap<String, Long>()
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun addListener(url: String, listener: Listener) {
        synchronized(this) {
            listeners[url] = listener
        }
    }

    @JvmStatic
    fun removeListener(url: String) {
        synchronized(this) {
            listeners.remove(url)
            progresses.remove(url)
        }
    }

    /** The OkHttp network interceptor that feeds the listeners. */
    @JvmStatic
    fun interceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val body = response.body() ?: return@Interceptor response
        response.newBuilder()
                .body(ProgressResponseBody(request.url().toString(), body))
                .build()
    }

    /** An OkHttp client with interceptor() installed, for Glide's OkHttpUrlLoader.Factory. */
    @JvmStatic
    fun createClient(): OkHttpClient = OkHttpClient.Builder()
            .addNetworkInterceptor(interceptor())
            .build()

    private fun report(url: String, bytesRead: Long, totalBytes: Long) {
        val listener: Listener
        synchronized(this) {
            listener = listeners[url] ?: return
            if (totalBytes <= 0) return
            // Only report when the progress moved by at least the listener's granularity, or ended.
            val percent = 100f * bytesRead / totalBytes
            val lastPercent = 100f * (progresses[url] ?: 0L) / totalBytes
            if (bytesRead < totalBytes && progresses.containsKey(url)
                    && percent - lastPercent < listener.getGranularityPercentage()) return
            progresses[url] = bytesRead
        }
        handler.post { listener.update(bytesRead, totalBytes) }
    }

    private class ProgressResponseBody(private val url: String,
                                       private val body: ResponseBody) : ResponseBody() {
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                var totalRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    val total = body.contentLength()
                    if (read == -1L) {
                        totalRead = total
                    } else {
                        totalRead += read
                    }
                    report(url, totalRead, total)
                    return read
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
