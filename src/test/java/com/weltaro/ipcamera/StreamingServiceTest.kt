package com.weltaro.ipcamera

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ToneGenerator
import android.os.Looper
import android.util.Base64
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.weltaro.ipcamera.stubs.Devices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToneGenerator
import java.io.DataInputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.FutureTask

/** The service as MainActivity's intent starts it, over HTTP, with the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StreamingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("camera", Context.MODE_PRIVATE)
    private lateinit var service: ServiceController<CameraStreamService>
    private lateinit var token: String

    @Before
    fun start() {
        // Installed before the activity and the service start, so the cameras, microphone and
        // battery exist when they are first queried.
        Devices.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        token = prefs.getString("token", null)!!
        // Built from the intent the activity just started, so onCreate and onStartCommand see
        // exactly its extras.
        service = Robolectric.buildService(CameraStreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        service.destroy()
        // The shutdown future is awaited through looping, because a plain get() on this thread
        // would keep the main looper from turning.
        looping { ProcessCameraProvider.shutdown().get() }
    }

    /** Runs the block on another thread while the main looper turns. */
    private fun <T> looping(block: () -> T): T {
        val task = FutureTask(block)
        Thread(task).start()
        // At most 1000 rounds with a 10 ms real sleep each, so a block gets at least about 10 s
        // before "no answer".
        repeat(1000) {
            if (task.isDone) return task.get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    private fun open(path: String, method: String = "GET") =
        (URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection).apply { requestMethod = method }

    private fun http(path: String, method: String = "GET", body: String? = null): Pair<Int, String> = looping {
        val connection = open(path, method)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/plain")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        // Responses of 400 and above are read from errorStream, and a missing stream gives an
        // empty body.
        connection.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each wait goes through looping so the main looper keeps turning; the final assert checks
        // the condition again after the 10 s.
        while (!condition() && System.currentTimeMillis() < end) looping { Thread.sleep(50) }
        assertTrue(condition())
    }

    private fun videoFrame(): Bitmap = looping {
        val input = DataInputStream(open("/video?token=$token").inputStream)
        // Reads one multipart part: header lines up to the blank line, then exactly Content-Length
        // bytes of JPEG.
        val headers = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val jpeg = ByteArray(headers.first { it.startsWith("Content-Length") }.substringAfter(": ").toInt())
        input.readFully(jpeg)
        input.close()
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    @Test
    fun videoStreamsUprightJpegFromTheCamera() {
        val frame = videoFrame()
        // The Devices cameras give 640×480 with SENSOR_ORIENTATION 90, so an upright frame is 480
        // wide and 640 tall.
        assertEquals(480 to 640, frame.width to frame.height)
        // The back camera's first colour bar (white) is on top once the frame is turned upright.
        assertTrue(Color.red(frame.getPixel(240, 10)) > 200)
    }

    @Test
    fun cameraSwitchStoresTheSideAndBindsTheFrontCamera() {
        assertEquals(200 to """{"ok":true,"front":true}""", http("/camera?token=$token&front=1"))
        assertTrue(prefs.getBoolean("front_camera", false))
        assertEquals("""{"ok":true,"front":true}""", http("/camera?token=$token").second)
        // The front camera's bars are reversed, so its upright top is dark; until covers the time
        // the rebind takes.
        until { Color.red(videoFrame().getPixel(240, 10)) < 50 }
    }

    @Test
    fun audioStreamsWavFromTheMicrophoneUntilItIsSwitchedOff() {
        // The 3200 bytes after the 44-byte header are 100 ms of 16 kHz 16-bit mono, which runs at
        // 32000 bytes a second.
        val bytes = looping { DataInputStream(open("/audio?token=$token").inputStream).use { ByteArray(44 + 3200).apply(it::readFully) } }
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        // The Devices microphone plays a tone, so all-zero samples would mean no audio reached the
        // stream.
        assertTrue(bytes.drop(44).any { it != 0.toByte() })
        // Sends the same extra as the screen's switch, to the already-created service.
        service.withIntent(Intent().putExtra("microphone_enabled", false)).startCommand(0, 2)
        assertEquals(503, http("/audio?token=$token").first)
        assertFalse(prefs.getBoolean("microphone_enabled", true))
    }

    @Test
    fun torchFollowsTheServerAndTheScreenSwitch() {
        // Polled because the camera binds asynchronously, and setTorch fails until then.
        until { http("/torch?token=$token&on=1") == 200 to """{"ok":true,"enabled":true}""" }
        assertTrue(prefs.getBoolean("torch_enabled", false))
        until { http("/torch?token=$token").second == """{"ok":true,"enabled":true}""" }
        service.withIntent(Intent().putExtra("torch_enabled", false)).startCommand(0, 2)
        until { http("/torch?token=$token").second == """{"ok":true,"enabled":false}""" }
    }

    @Test
    fun sirenPlaysAnAlarmToneUntilSwitchedOff() {
        assertEquals(200, http("/siren?token=$token&on=1").first)
        // ShadowToneGenerator records every tone started, so the last one is the siren's.
        assertEquals(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals("""{"ok":true,"enabled":true}""", http("/siren?token=$token").second)
        assertEquals(200, http("/siren?token=$token&on=0").first)
        assertEquals("""{"ok":true,"enabled":false}""", http("/siren?token=$token").second)
    }

    @Test
    fun messagePlaysPostedAudioAndRefusesTheRest() {
        // A body of "RIFF" followed by 3200 zero bytes is accepted as WAV by the Devices speaker
        // and lasts 100 ms.
        val wav = Base64.encodeToString("RIFF".toByteArray() + ByteArray(3200), Base64.NO_WRAP)
        assertEquals(200 to """{"ok":true}""", http("/message?token=$token", "POST", wav))
        assertEquals(405, http("/message?token=$token").first)
        // A body that is not valid Base64 gives 400, and so does valid Base64 that the speaker
        // cannot play.
        assertEquals(400, http("/message?token=$token", "POST", "%%%").first)
        assertEquals(400, http("/message?token=$token", "POST", Base64.encodeToString("hola".toByteArray(), Base64.NO_WRAP)).first)
    }

    @Test
    fun statusReportsTheBattery() {
        // The 80 % level and not charging come from Devices.install.
        assertEquals(200 to """{"ok":true,"battery":80,"charging":false}""", http("/status?token=$token"))
    }

    @Test
    fun accessNeedsTheTokenAndAnswersPreflightAndUnknownPaths() {
        assertEquals(401, http("/video").first)
        // The root path answers without a token, and the OPTIONS preflight below is expected to
        // succeed without one too.
        assertEquals(200 to "WeltaRo IP Camera: servidor activo", http("/"))
        assertEquals(404, http("/nada").first)
        val preflight = looping { open("/video", "OPTIONS").let { it.responseCode to it.getHeaderField("Access-Control-Allow-Origin") } }
        assertEquals(204 to "*", preflight)
    }

    @Test
    fun destroyStopsEverything() {
        // A frame must exist first, or the null after destroy would prove nothing.
        until { FrameStore.current() != null }
        service.destroy()
        assertFalse(prefs.getBoolean("camera_running", true))
        assertNull(FrameStore.current())
        assertFalse(AudioStreamStore.active)
        // looping rethrows the failure wrapped in an ExecutionException, whose cause shows that
        // the port no longer accepts connections.
        assertTrue(runCatching { http("/") }.exceptionOrNull()?.cause is ConnectException)
    }
}
