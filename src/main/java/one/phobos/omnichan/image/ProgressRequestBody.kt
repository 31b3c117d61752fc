package one.phobos.omnichan.image

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Wraps an upload body and reports how much of it has been written, in percent (0-100), each time
 * the percentage changes. 100 means the whole body has been sent.
 */
class ProgressRequestBody(private val body: RequestBody,
                          private val listener: EventListener) : RequestBody() {

    interface EventListener {
        fun onStatus(code: Int)
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        var lastPercent = -1
        val countingSink = Okio.buffer(object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                val percent = if (total > 0) (100 * written / total).toInt() else 100
                if (percent != lastPercent) {
                    lastPercent = percent
                    listener.onStatus(percent)
                }
            }
        })
        body.writeTo(countingSink)
        countingSink.flush()
    }
}
