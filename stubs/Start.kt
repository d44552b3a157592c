// The app's start on Robolectric, which stands in for the phone: device stand-ins, permissions granted,
// MainActivity and the service it asks for, run for -Drun.seconds (default 60) with the screen saved
// to target/screen.png each second. Run: mvn -B test -Dtest=Start -Drun.seconds=300
package com.weltaro.ipcamera.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.weltaro.ipcamera.CameraStreamService
import com.weltaro.ipcamera.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class Start {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Devices.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Robolectric only records startService, so this creates and starts the service itself, as
        // Android would.
        val service = Robolectric.buildService(CameraStreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val token = app.getSharedPreferences("camera", Context.MODE_PRIVATE).getString("token", null)
        for (path in listOf("video", "audio", "status", "torch", "siren", "camera", "message")) println("http://127.0.0.1:8080/$path?token=$token")
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("run.seconds") ?: "60").toLong()
        var last = System.currentTimeMillis()
        var saved = 0L
        while (last < end) {
            Thread.sleep(20)
            // Main-thread work runs only when idled here, by elapsed wall time, unlike Android's
            // continuously running looper.
            looper.idleFor(Duration.ofMillis(System.currentTimeMillis() - last))
            last = System.currentTimeMillis()
            if (last - saved >= 1000) {
                saved = last
                val screen = activity.window.decorView
                val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(picture))
                File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        service.destroy()
    }
}
