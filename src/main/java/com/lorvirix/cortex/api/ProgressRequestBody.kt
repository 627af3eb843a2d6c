package com.lorvirix.cortex.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Reports upload progress to the listener.
 */
interface ProgressListener {
    /**
     * Called before the first chunk (0 bytes written) and after each chunk.
     */
    fun update(bytesWritten: Long, contentLength: Long, done: Boolean): Float
}

/**
 * A request body of in-memory bytes, written in chunks so the listener can follow the upload.
 */
class ProgressRequestBody(private val data: ByteArray,
                          private val contentType: MediaType?,
                          private val listener: ProgressListener) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = data.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val length = contentLength()
        var written = 0L
        listener.update(0, length, length == 0L)
        while (written < length) {
            val count = minOf(CHUNK_SIZE, length - written).toInt()
            sink.write(data, written.toInt(), count)
            written += count
            listener.update(written, length, written == length)
        }
    }

    companion object {
        private const val CHUNK_SIZE = 8192L
    }
}
