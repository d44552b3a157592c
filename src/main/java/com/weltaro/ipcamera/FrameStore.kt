/*
 * Holds only the newest published JPEG in an atomic reference; current returns null before any
 * publish or after clear.
 */
package com.weltaro.ipcamera

import java.util.concurrent.atomic.AtomicReference

/** Guarda el último JPEG publicado. */
object FrameStore {
    private val latest = AtomicReference<ByteArray?>(null)

    fun publish(jpeg: ByteArray) {
        latest.set(jpeg)
    }

    fun current(): ByteArray? = latest.get()

    fun clear() {
        latest.set(null)
    }

}
