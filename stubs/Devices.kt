// Stand-ins for the phone's devices under Robolectric: a back and a front camera with a flash (their
// capture session and image frames), the YuvImage JPEG encoder, a microphone giving a tone, the
// speaker's media info and a battery level. Shadows are listed in robolectric.properties.
package com.weltaro.ipcamera.stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.media.Image
import android.os.BatteryManager
import android.os.Handler
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import kotlin.math.sin

object Devices {
    /** What the cameras show: -Dcamera.picture, else colour bars, reversed on the front camera. */
    private val picture: Bitmap? = System.getProperty("camera.picture")?.let { File(it).inputStream().use(BitmapFactory::decodeStream) }
        ?.let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(-90f) }, true) }
    private val bars = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK)
    @Volatile var frontActive = false

    fun install(context: Context) {
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
        ShadowAudioRecord.setSourceProvider { Microphone() }
        // The speaker plays WAV files, as long as 16 kHz PCM would last.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val file = File(ReflectionHelpers.getField<String>(source, "dataSource"))
            val wav = file.inputStream().use { String(it.readNBytes(4)) == "RIFF" }
            if (wav) ShadowMediaPlayer.MediaInfo((file.length() / 32).toInt(), 0) else null
        }
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // HAL format codes: YUV_420_888, PRIVATE and BLOB (JPEG).
        for (format in intArrayOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21)) sizes.addOutputSize(format, Size(640, 480))
        return ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val camera = shadowOf(it)
            camera.set(CameraCharacteristics.LENS_FACING, facing)
            camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        }
    }

    /** One frame as Y, U and V planes (pixel stride 1); the picture is turned as a sensor at 90° sees it. */
    fun frame(width: Int, height: Int): List<ByteArray> {
        val pixels = IntArray(width * height)
        if (picture != null) {
            Bitmap.createScaledBitmap(picture, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height)
        } else {
            for (i in pixels.indices) pixels[i] = bars[(i % width * 8 / width).let { if (frontActive) 7 - it else it }]
        }
        val y = ByteArray(width * height)
        val u = ByteArray(width * height / 4)
        val v = ByteArray(width * height / 4)
        for (i in pixels.indices) {
            val (r, g, b) = Triple(Color.red(pixels[i]), Color.green(pixels[i]), Color.blue(pixels[i]))
            y[i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
            if (i / width % 2 == 0 && i % 2 == 0) {
                val at = i / width / 2 * (width / 2) + i % width / 2
                u[at] = (128 - 0.169 * r - 0.331 * g + 0.5 * b).toInt().toByte()
                v[at] = (128 + 0.5 * r - 0.419 * g - 0.081 * b).toInt().toByte()
            }
        }
        return listOf(y, u, v)
    }

    /** 440 Hz at 16 kHz, 16-bit little-endian, handed out no faster than a real microphone. */
    private class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // Always parks for the chunk's playing time, so a non-blocking read waits too, unlike
            // AudioRecord, whose READ_NON_BLOCKING read returns at once with what is available.
            LockSupport.parkNanos(sizeInBytes / 32 * 1_000_000L)
            for (at in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
                val value = (8000 * sin(2 * Math.PI * 440 * sample++ / 16_000)).toInt()
                audioData[at] = value.toByte()
                audioData[at + 1] = (value shr 8).toByte()
            }
            return sizeInBytes
        }
    }
}

/** The camera's capture session: repeats its request ten times a second, filling its image readers. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class FakeCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    @Volatile private var repeating: (() -> Unit)? = null
    private var frameNumber = 0L

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int =
        setSingleRepeatingRequest(request, handler?.let { Executor(it::post) }, callback)

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor?, callback: CaptureCallback?): Int {
        if (repeating == null) ticker.scheduleAtFixedRate({ repeating?.invoke() }, 0, 100, TimeUnit.MILLISECONDS)
        repeating = { report(request, executor, callback) }
        // Returns the fixed sequence id 1 for every request, unlike camera2, which gives each
        // submitted request its own sequence id.
        return 1
    }

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor?, callback: CaptureCallback?): Int {
        ticker.execute { report(request, executor, callback) }
        return 1
    }

    @Implementation
    fun stopRepeating() {
        repeating = null
    }

    @Implementation
    override fun close() {
        ticker.shutdownNow()
        super.close()
    }

    private fun report(request: CaptureRequest, executor: Executor?, callback: CaptureCallback?) {
        val number = ++frameNumber
        Devices.frontActive = session.device.id == "1"
        request.targets.forEach { runCatching { it.unlockCanvasAndPost(it.lockCanvas(null)) } }
        // The result carries empty metadata, and the frame number is also passed as the start
        // timestamp, whereas camera2 reports the sensor time in nanoseconds there.
        val result = TotalCaptureResult(session.device.id, CameraMetadataNative(), request, 0, number, emptyList(), 0, emptyArray())
        (executor ?: Executor(Runnable::run)).execute {
            callback?.onCaptureStarted(session, request, number, number)
            callback?.onCaptureCompleted(session, request, result)
        }
    }
}

/** An image of the camera's image reader, with its three YUV planes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class FakeCameraImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = Devices.frame(getWidth(), getHeight()).mapIndexed { index, bytes ->
        object : Image.Plane() {
            override fun getRowStride() = if (index == 0) getWidth() else getWidth() / 2
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
    }.toTypedArray()
}

/** The JPEG encoder of YuvImage, which Robolectric lacks: NV21 to ARGB, then Bitmap.compress. */
@Implements(YuvImage::class)
class FakeYuvImage {
    @RealObject private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Always reads the data as NV21 with rows exactly width bytes long and ignores the image's
        // format and strides, which the real YuvImage honours.
        val (width, height, data) = Triple(image.width, image.height, image.yuvData)
        val pixels = IntArray(width * height) { i ->
            val at = width * height + i / width / 2 * width + i % width / 2 * 2
            val (y, v, u) = Triple(data[i].toInt() and 0xFF, (data[at].toInt() and 0xFF) - 128, (data[at + 1].toInt() and 0xFF) - 128)
            Color.rgb((y + 1.402 * v).toInt().coerceIn(0, 255), (y - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255), (y + 1.772 * u).toInt().coerceIn(0, 255))
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        return Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
