/*
 * Launches MainActivity under Robolectric and checks what launch does with the camera and
 * microphone permissions: the theme, the screen-on flag and Compose content, the stored flags, the
 * start intent sent to CameraStreamService and the battery-optimisation request. Only intents are
 * inspected; Robolectric records startService calls without creating the service.
 */
package com.weltaro.ipcamera

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("camera", Context.MODE_PRIVATE)

    /**
     * Idling the main looper runs the work the activity posted during setup before any assertion.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun launchWithPermissionsStartsTheServiceWithTheMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        assertEquals(2131493134, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ComposeView)
        assertTrue(prefs.getBoolean("camera_running", false) && prefs.getBoolean("microphone_enabled", false))
        val service = shadowOf(app).nextStartedService
        assertEquals(CameraStreamService::class.java.name, service.component?.className)
        assertTrue(service.getBooleanExtra("microphone_enabled", false))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun refusedCameraStillStartsTheServiceWithoutMicrophoneExtra() {
        // No permission is granted here, so the activity asks for CAMERA alone first.
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Denying CAMERA still starts the service, but without the microphone extra, so
        // onStartCommand falls back to the stored microphone_enabled flag.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val service = shadowOf(app).nextStartedService
        assertEquals(CameraStreamService::class.java.name, service.component?.className)
        assertFalse(service.hasExtra("microphone_enabled"))
    }
}
