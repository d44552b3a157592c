/*
 * Hosts the Compose screen for a camera streaming app, gets camera and microphone permissions, and
 * starts, updates or stops CameraStreamService. At startup, a posted check either requests the
 * missing permissions or starts streaming with the microphone on. The enableMicAfterCameraGrant
 * flag chains the two permission results so that either outcome ends in a service start. The
 * activity and the screen share state through the "camera" SharedPreferences, which the screen
 * polls once a second. The UI receives the activity itself so it can call toggleCamera and
 * setMicrophoneEnabled.
 */
package com.weltaro.ipcamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * True only during the startup permission chain; every path through the permission callbacks
     * that starts the service clears it first.
     */
    private var enableMicAfterCameraGrant = false
    /**
     * Invoked after a microphone grant, once the preferences have been written; null means nothing
     * extra runs.
     */
    var onMicrophonePermissionGranted: (() -> Unit)? = null

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // On first launch the microphone request follows the camera grant.
            if (enableMicAfterCameraGrant) microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            else startCameraService()
        } else {
            // Clearing the flag here stops a later microphone refusal from starting the service a
            // second time.
            enableMicAfterCameraGrant = false
            startCameraService()
        }
    }

    /**
     * A refusal outside the startup chain, such as from the microphone toggle, does nothing.
     */
    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The permission is now held, so this sends microphone_enabled=true through
            // startForegroundService, which also starts the service in the startup chain.
            setMicrophoneEnabled(true)
            enableMicAfterCameraGrant = false
            // Writing camera_running here lets the one-second poll show the stream as running.
            getSharedPreferences("camera", MODE_PRIVATE).edit()
                .putBoolean("camera_running", true)
                .putBoolean("microphone_enabled", true)
                .apply()
            onMicrophonePermissionGranted?.invoke()
        } else if (enableMicAfterCameraGrant) {
            // A refused microphone still starts the camera without audio.
            enableMicAfterCameraGrant = false
            startCameraService()
        }
    }

    @SuppressLint("BatteryLife")
    private fun requestBatteryOptimizationExemption() {
        val powerManager = getSystemService(PowerManager::class.java)
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName")))
            }
        }
    }

    /**
     * A null microphone leaves the extra off the intent, while true or false is passed as
     * microphone_enabled.
     */
    private fun startCameraService(microphone: Boolean? = null) {
        requestBatteryOptimizationExemption()
        val service = Intent(this, CameraStreamService::class.java)
        microphone?.let { service.putExtra("microphone_enabled", it) }
        ContextCompat.startForegroundService(this, service)
    }

    /**
     * Enabling without permission only launches the request, and the grant callback calls this
     * method again. Enabling uses startForegroundService so it can start the service, while
     * disabling uses plain startService.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        if (enabled && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val intent = Intent(this, CameraStreamService::class.java)
            .putExtra("microphone_enabled", enabled)
        if (enabled) ContextCompat.startForegroundService(this, intent) else startService(intent)
    }

    /**
     * Returns the new running state, so true stops the service and returns false. While a
     * permission request is pending it also returns false, even though the result callback may
     * start the service later.
     */
    fun toggleCamera(running: Boolean): Boolean {
        if (running) {
            stopService(Intent(this, CameraStreamService::class.java))
            return false
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraService()
            return true
        }
        cameraPermission.launch(Manifest.permission.CAMERA)
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Ask for missing permissions on startup, otherwise start streaming with the microphone on.
        Handler(Looper.getMainLooper()).post {
            val prefs = getSharedPreferences("camera", MODE_PRIVATE)
            when {
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> {
                    // Set so that a camera grant goes on to request the microphone.
                    enableMicAfterCameraGrant = true
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> {
                    // Set so that a refused microphone still starts the camera without audio.
                    enableMicAfterCameraGrant = true
                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                }
                else -> {
                    // The preferences are written before the start so the UI poll reads them as
                    // on.
                    prefs.edit().putBoolean("camera_running", true).putBoolean("microphone_enabled", true).apply()
                    startCameraService(true)
                }
            }
        }

        setContent {
            val prefs = remember { getSharedPreferences("camera", MODE_PRIVATE) }
            // The token is generated once and then persisted, so it stays the same across
            // launches.
            val token = remember { prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() } }
            val running = remember { mutableStateOf(prefs.getBoolean("camera_running", false)) }
            val microphoneEnabled = remember { mutableStateOf(prefs.getBoolean("microphone_enabled", false)) }
            val torch = remember { mutableStateOf(prefs.getBoolean("torch_enabled", false)) }
            val front = remember { mutableStateOf(prefs.getBoolean("front_camera", false)) }
            val cameraName = remember {
                mutableStateOf(
                    prefs.getString("camera_registration_name", null)
                        ?: ("CAM_" + Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60))
                )
            }
            val pairingCode = remember { mutableStateOf("") }
            val registrationStatus = remember { mutableStateOf("") }
            val registrationBusy = remember { mutableStateOf(false) }
            // Reads as 0 when no id has been stored.
            val registeredCameraId = remember { mutableStateOf(prefs.getInt("registered_camera_id", 0)) }
            val registrationSecret = remember {
                mutableStateOf(prefs.getString("camera_registration_secret", null) ?: "")
            }
            val time = remember { mutableStateOf(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())) }
            val battery = remember { mutableIntStateOf(0) }
            val charging = remember { mutableStateOf(false) }

            DisposableEffect(Unit) {
                val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
                        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                        // The level is scaled to a percentage, so level 45 with scale 50 gives 90,
                        // and a zero scale gives 0 instead of dividing by zero.
                        battery.intValue = if (scale > 0) level * 100 / scale else 0
                        charging.value =
                            intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                    }
                }
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
                // state right after registering.
                registerReceiver(receiver, filter)
                // Unregistering when the composition leaves prevents a leaked receiver.
                onDispose { unregisterReceiver(receiver) }
            }

            // Refresh the clock and the stored service state once a second.
            LaunchedEffect(Unit) {
                while (true) {
                    time.value = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    // Polling picks up changes written outside this composition, such as the
                    // microphone grant callback.
                    running.value = prefs.getBoolean("camera_running", false)
                    microphoneEnabled.value = prefs.getBoolean("microphone_enabled", false)
                    delay(1_000)
                }
            }

            MaterialTheme {
                // The activity is passed in so the UI can reach its public methods and callback.
                mainContent(this@MainActivity, prefs, token, time, battery, charging, running, microphoneEnabled, torch, front, cameraName, registeredCameraId, registrationSecret, pairingCode, registrationBusy, registrationStatus)
            }
        }
    }
}
