/*
 * Drives MainActivity's Compose screen through the Compose test rule. It checks the stream
 * addresses built from a Wi-Fi address and the stored token, the intents that the buttons and
 * switches send, and registration against a separate registration-server process. Service starts
 * and stops are read back from Robolectric's record of intents.
 */
package com.weltaro.ipcamera

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket

/** The screen in MainActivity, on a display tall enough for all of it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("camera", Context.MODE_PRIVATE)

    @Before
    fun wifi() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.allNetworks.first { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
        shadowOf(manager).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.7/24")) })
    }

    /**
     * waitUntil throws after 10 s if the text never appears, which is how these checks fail.
     */
    private fun showText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each call takes the next intent from Robolectric's queue of started services, so the calls
     * must follow the order of the starts.
     */
    private fun nextService() = shadowOf(app).nextStartedService

    @Test
    fun showsTheStreamAddressesWithTheToken() {
        val token = prefs.getString("token", null)
        showText("Vídeo: http://192.0.2.7:8080/video?token=$token")
        showText("Audio: http://192.0.2.7:8080/audio?token=$token")
    }

    @Test
    fun controlsReachTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Iniciar cámara").performClick()
        assertEquals(CameraStreamService::class.java.name, nextService().component?.className)
        // Toggleable nodes come in screen order: 0 is Micrófono, 1 is Linterna and 2 is Cámara
        // frontal.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(nextService().getBooleanExtra("microphone_enabled", false))
        // The torch and front switches send intents only while the camera runs, so the test marks
        // it running and waits for the stop label before using them.
        prefs.edit().putBoolean("camera_running", true).commit()
        showText("Detener cámara")
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(nextService().getBooleanExtra("torch_enabled", false))
        compose.onAllNodes(isToggleable())[2].performClick()
        assertTrue(nextService().getBooleanExtra("front_camera", false))
        compose.onNodeWithText("Detener cámara").performClick()
        assertEquals(CameraStreamService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun registrationStoresTheCameraOrShowsWhyNot() {
        // Binding port 0 and closing the socket picks a free port for the registration server.
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the registration server source with this JVM's java launcher, passing the port and
        // 123456 as the pairing code it accepts.
        val server = ProcessBuilder(java, "stubs/RegistrationServer.java", "$port", "123456").start()
        try {
            // The first line the server prints is taken as the sign that it is listening.
            server.inputStream.bufferedReader().readLine()
            compose.onNodeWithText("Servidor de registro").performTextInput("http://127.0.0.1:$port")
            compose.onNodeWithText("Registrar").performClick()
            // Without a pairing code, the screen refuses before any request is made.
            showText("Hacen falta el código, el servidor de registro y una red Wi-Fi")
            compose.onNodeWithText("Código de emparejamiento").performTextInput("999999")
            compose.onNodeWithText("Registrar").performClick()
            // A wrong code shows the server's error text and stores no id.
            showText("Código de emparejamiento desconocido")
            assertEquals(0, prefs.getInt("registered_camera_id", 0))
            compose.onNodeWithText("Código de emparejamiento").performTextReplacement("123456")
            compose.onNodeWithText("Registrar").performClick()
            showText("Cámara registrada con id 1")
            assertEquals(1, prefs.getInt("registered_camera_id", 0))
            assertTrue(prefs.getString("camera_registration_secret", "")!!.isNotEmpty())
            // The name sent is the field's prefilled value, which is expected to start with CAM_.
            assertTrue(prefs.getString("camera_registration_name", "")!!.startsWith("CAM_"))
        } finally {
            server.destroy()
        }
    }
}
