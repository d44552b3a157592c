/*
 * Turns each CameraX analysis frame into an upright JPEG and publishes it to FrameStore. analyze
 * repacks the YUV planes into NV21 with imageToNv21, compresses that to JPEG, decodes it to a
 * Bitmap, rotates it by the frame's rotationDegrees and re-encodes it at quality 80. Every path
 * closes the ImageProxy in finally, which CameraX requires before it delivers the next frame, and
 * a frame that fails any step is logged and dropped.
 */
package com.weltaro.ipcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

/**
 * Analyser minimo: CameraX entrega el fotograma como YUV y la aplicacion
 * lo convierte en JPEG, lo endereza y lo publica en FrameStore.
 */
class CameraFrameAnalyzer : ImageAnalysis.Analyzer {
    private var frameCount = 0

    override fun analyze(image: ImageProxy) {
        try {
            frameCount++
            if (frameCount == 1 || frameCount % 30 == 0) {
                Log.i(
                    "WeltaRoCamera",
                    "Fotograma recibido #$frameCount: ${image.width}x${image.height}, " +
                        "rotación ${image.imageInfo.rotationDegrees}°"
                )
            }
            val rotation = image.imageInfo.rotationDegrees.toFloat()
            val nv21 = imageToNv21(image)
            val destination = ByteArrayOutputStream()
            val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 80, destination)

            val decoded = BitmapFactory.decodeByteArray(
                destination.toByteArray(),
                0,
                destination.size()
            )
            // The decoded bitmap is copied to a mutable ARGB_8888 bitmap and then recycled, so
            // only the copy is used below.
            val upright = decoded?.copy(Bitmap.Config.ARGB_8888, true)
            decoded?.recycle()

            if (upright != null) {
                // A 90° rotation swaps the sides, e.g. 640x480 becomes 480x640.
                val corrected = if (rotation == 0f) {
                    upright
                } else {
                    val rotated = Bitmap.createBitmap(
                        upright,
                        0,
                        0,
                        upright.width,
                        upright.height,
                        Matrix().apply { postRotate(rotation) },
                        true
                    )
                    // The source is released once the rotated bitmap exists.
                    upright.recycle()
                    rotated
                }
                val correctedDestination = ByteArrayOutputStream()
                corrected.compress(Bitmap.CompressFormat.JPEG, 80, correctedDestination)
                // Recycled right after compressing, since only the JPEG bytes are published.
                corrected.recycle()
                FrameStore.publish(correctedDestination.toByteArray())
                if (frameCount == 1) {
                    Log.i("WeltaRoCamera", "Primer JPEG publicado: ${correctedDestination.size()} bytes")
                }
            }
        } catch (error: Exception) {
            Log.e("WeltaRoCamera", "No se pudo convertir el fotograma", error)
        } finally {
            image.close()
        }
    }

    /** Copia los planos Y, U y V en un único arreglo NV21 (Y seguido de pares V/U intercalados). */
    private fun imageToNv21(image: ImageProxy): ByteArray {
        // Y takes width*height bytes and the 2x2-subsampled chroma half that much, e.g. 640x480
        // gives 307200 + 153600 = 460800.
        val output = ByteArray(image.width * image.height * 3 / 2)
        var offset = 0
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuffer = yPlane.buffer
        for (y in 0 until image.height) {
            // Each row starts at a multiple of rowStride, and only width bytes are copied, so any
            // row padding is skipped.
            yBuffer.position(y * yPlane.rowStride)
            for (x in 0 until image.width) {
                output[offset++] = yBuffer.get()
            }
        }

        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        for (y in 0 until image.height / 2) {
            for (x in 0 until image.width / 2) {
                // Absolute indexes scaled by pixelStride work for both packed and interleaved
                // chroma planes and leave the buffer positions unchanged.
                val uIndex = y * uPlane.rowStride + x * uPlane.pixelStride
                val vIndex = y * vPlane.rowStride + x * vPlane.pixelStride
                // NV21 puts V before U in each pair.
                output[offset++] = vBuffer.get(vIndex)
                output[offset++] = uBuffer.get(uIndex)
            }
        }
        return output
    }
}
