/*
 * Exercises AudioStreamStore's WAV stream directly: each test reads past the 44-byte header, then
 * checks how queued blocks are dropped and how close wakes a waiting reader.
 */
package com.weltaro.ipcamera

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class AudioStreamStoreTest {
    @Test
    fun fullQueueDropsItsOldestBlock() {
        val stream = AudioStreamStore.openWavStream()
        stream.readNBytes(ByteArray(44), 0, 44)
        for (block in 1..9) AudioStreamStore.publish(byteArrayOf(block.toByte()))
        // Nine one-byte blocks are published and the first byte read must be 2, so block 1 is
        // expected to have been dropped.
        assertEquals(2, stream.read())
        stream.close()
    }

    @Test
    fun closeEndsABlockedReader() {
        val stream = AudioStreamStore.openWavStream()
        stream.readNBytes(ByteArray(44), 0, 44)
        val reader = CompletableFuture.supplyAsync { stream.read(ByteArray(10), 0, 10) }
        Thread.sleep(100)
        stream.close()
        assertEquals(-1, reader.get(5, TimeUnit.SECONDS))
    }
}
