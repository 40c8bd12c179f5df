/*
 * Wraps a response body so that each successful read from its source reports the running byte
 * count and the declared length to a callback, which can track download progress.
 */
package com.example.govori.network

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

class CountingResponseBody(
    private val delegate: ResponseBody,
    private val onRead: (read: Long, total: Long) -> Unit,
) : ResponseBody() {
    /**
     * The length is read once up front; an unknown length of -1 is reported as a total of 0.
     */
    private val declaredLength = delegate.contentLength()
    private val countingSource = object : ForwardingSource(delegate.source()) {
        private var read = 0L

        override fun read(sink: Buffer, byteCount: Long): Long {
            val result = super.read(sink, byteCount)
            // A result of -1 marks the end of the stream, so nothing is counted or reported then.
            if (result != -1L) {
                read += result
                onRead(read, declaredLength.coerceAtLeast(0L))
            }
            return result
        }
    }

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = declaredLength

    override fun source(): BufferedSource = countingSource.buffer()
}
