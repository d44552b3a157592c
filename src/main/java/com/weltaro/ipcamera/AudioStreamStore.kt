/*
 * Sends PCM audio blocks to any number of listeners, each reading them as one endless WAV byte
 * stream. openWavStream registers a bounded queue under a fresh id and returns an InputStream that
 * yields a 44-byte header first and then blocks taken from that queue. publish pushes each block
 * into every registered queue, and closing a stream unregisters its queue and wakes its reader.
 */
package com.weltaro.ipcamera

import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Entrega audio por cliente en un contenedor WAV continuo. */
object AudioStreamStore {
    private val nextId = AtomicLong()
    private val clients = ConcurrentHashMap<Long, ArrayBlockingQueue<ByteArray>>()
    @Volatile
    var active: Boolean = false

    /** Publica un bloque PCM en la cola de cada cliente; si está llena descarta el bloque más antiguo. */
    fun publish(bytes: ByteArray) {
        clients.values.forEach { queue ->
            if (!queue.offer(bytes)) {
                queue.poll()
                queue.offer(bytes)
            }
        }
    }

    /** Crea un flujo WAV independiente para un reproductor. */
    fun openWavStream(): InputStream {
        val id = nextId.incrementAndGet()
        val queue = ArrayBlockingQueue<ByteArray>(8)
        clients[id] = queue
        return object : InputStream() {
            private var current = wavHeader()
            private var offset = 0
            @Volatile private var closed = false

            /**
             * Masks to 0..255 so a data byte of -1 comes back as 255 and is not mistaken for end
             * of stream.
             */
            override fun read(): Int {
                val one = ByteArray(1)
                val count = read(one, 0, 1)
                return if (count < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(buffer: ByteArray, off: Int, len: Int): Int {
                if (closed) return -1
                // Refills when the current block is used up: the header is served first, then
                // queued blocks, with take waiting until one arrives.
                while (offset >= current.size) {
                    current = try {
                        queue.take()
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return -1
                    }
                    // Un bloque vacío marca el cierre del flujo
                    if (current.isEmpty()) return -1
                    offset = 0
                }
                // Returns at most what is left of one block, e.g. len 1024 with 300 bytes
                // remaining returns 300.
                val count = minOf(len, current.size - offset)
                current.copyInto(buffer, off, offset, offset + count)
                offset += count
                return count
            }

            override fun close() {
                closed = true
                clients.remove(id)
                queue.clear()
                // The empty block wakes a reader waiting in take so that it returns -1.
                queue.offer(ByteArray(0))
            }
        }
    }

    /** Cabecera WAV PCM 16 bits mono a 16 kHz con un tamaño de datos casi ilimitado. */
    private fun wavHeader(): ByteArray {
        val sampleRate = 16_000
        val channels = 1
        val bits = 16
        val dataSize = 2_147_479_552
        return ByteArray(44).also { header ->
            header.putAscii(0, "RIFF")
            header.putInt(4, dataSize + 36)
            header.putAscii(8, "WAVE")
            header.putAscii(12, "fmt ")
            header.putInt(16, 16)
            header.putShort(20, 1)
            header.putShort(22, channels)
            header.putInt(24, sampleRate)
            // Byte rate is 16000 * 1 * 16 / 8 = 32000, and block align is 1 * 16 / 8 = 2.
            header.putInt(28, sampleRate * channels * bits / 8)
            header.putShort(32, channels * bits / 8)
            header.putShort(34, bits)
            header.putAscii(36, "data")
            header.putInt(40, dataSize)
        }
    }

    private fun ByteArray.putAscii(at: Int, value: String) = value.toByteArray(Charsets.US_ASCII).copyInto(this, at)

    private fun ByteArray.putInt(at: Int, value: Int) {
        // Writes little-endian, as WAV expects: 32000 (0x7D00) is stored as 00 7D 00 00.
        for (i in 0..3) this[at + i] = (value ushr (8 * i)).toByte()
    }

    private fun ByteArray.putShort(at: Int, value: Int) {
        this[at] = value.toByte()
        this[at + 1] = (value ushr 8).toByte()
    }

}
