/*
 * Runs the streaming side of the app as a foreground service. onCreate binds a CameraX analysis
 * use case whose frames go to CameraFrameAnalyzer, and starts an MjpegHttpServer that is given the
 * service's own torch, siren, message and camera-side functions as callbacks. onStartCommand
 * applies the extras of each start intent, or the stored microphone flag when there is none, so
 * the screen and a sticky restart drive the same code. The SharedPreferences file "camera" is the
 * shared state: the service writes camera_running, microphone_enabled, torch_enabled and
 * front_camera there, and it reads front_camera each time it binds the camera. onDestroy stops the
 * server, siren, microphone and camera, clears FrameStore and sets camera_running back to false.
 */
package com.weltaro.ipcamera

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.IBinder
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executors

/** Servicio en primer plano que une la cámara, el micrófono y el servidor HTTP. */
class CameraStreamService : Service() {
    private val prefs by lazy { getSharedPreferences("camera", MODE_PRIVATE) }
    private val lifecycleOwner = ServiceCameraLifecycleOwner()
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    @Volatile private var camera: Camera? = null
    private var server: MjpegHttpServer? = null
    private var siren: ToneGenerator? = null
    private var audioThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(1, notification())
        prefs.edit().putBoolean("camera_running", true).apply()
        // Binding finishes later on the main executor, so camera is still null here and any torch
        // request made before then returns false.
        bindCamera()
        server = MjpegHttpServer(
            accessToken = prefs.getString("token", null).orEmpty(),
            torchController = ::setTorch,
            torchState = { camera?.cameraInfo?.torchState?.value == TorchState.ON },
            sirenController = ::setSiren,
            sirenState = { siren != null },
            messageController = ::playMessage,
            cameraController = ::setFrontCamera,
            cameraState = { prefs.getBoolean("front_camera", false) },
            context = this
        )
        runCatching { server?.start() }.onFailure { Log.e("WeltaRoCamera", "No se pudo iniciar el servidor HTTP", it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without the extra the stored flag decides; either way the flag then says what runs.
        val microphone = if (intent?.hasExtra("microphone_enabled") == true) {
            intent.getBooleanExtra("microphone_enabled", false)
        } else {
            prefs.getBoolean("microphone_enabled", false)
        }
        if (microphone) startMicrophone() else stopMicrophone()
        // Stores whether the capture thread really runs, not what was asked for. For example, if
        // the extra is true but RECORD_AUDIO is refused, startMicrophone returns early,
        // audioThread stays null and false is stored.
        prefs.edit().putBoolean("microphone_enabled", audioThread != null).apply()
        // Only extras that are present take effect, so an intent that carries just
        // microphone_enabled leaves the torch and the camera side untouched.
        if (intent?.hasExtra("torch_enabled") == true) setTorch(intent.getBooleanExtra("torch_enabled", false))
        if (intent?.hasExtra("front_camera") == true) setFrontCamera(intent.getBooleanExtra("front_camera", false))
        // When the system restarts a sticky service, it calls onStartCommand with a null intent,
        // and that takes the stored-flag branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        setSiren(false)
        stopMicrophone()
        cameraProvider?.unbindAll()
        lifecycleOwner.destroy()
        analysisExecutor.shutdown()
        FrameStore.clear()
        prefs.edit().putBoolean("camera_running", false).apply()
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("camera", "Cámara IP", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, "camera")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("WeltaRo IP Camera")
            .setContentText("Transmitiendo vídeo en el puerto 8080")
            .setOngoing(true)
            .build()
    }

    /** Enlaza CameraX con la cámara trasera o frontal según "front_camera". */
    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // Every call unbinds all use cases and rebinds a fresh ImageAnalysis, with camera null in
        // between, so setTorch returns false while a switch is under way. A failure is only logged
        // and leaves camera null.
        future.addListener({
            runCatching {
                val provider = future.get().also { cameraProvider = it }
                provider.unbindAll()
                camera = null
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply { setAnalyzer(analysisExecutor, CameraFrameAnalyzer()) }
                val selector = if (prefs.getBoolean("front_camera", false)) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                camera = provider.bindToLifecycle(lifecycleOwner, selector, analysis)
            }.onFailure { Log.e("WeltaRoCamera", "No se pudo enlazar la cámara", it) }
        }, ContextCompat.getMainExecutor(this))
    }

    /** False without a bound camera with a flash (the server then answers 503). */
    private fun setTorch(on: Boolean): Boolean {
        val current = camera?.takeIf { it.cameraInfo.hasFlashUnit() } ?: return false
        // enableTorch returns a future that is not awaited, so true means only that the request
        // was sent. The server's torchState reads the camera's live TorchState, not this stored
        // flag.
        current.cameraControl.enableTorch(on)
        prefs.edit().putBoolean("torch_enabled", on).apply()
        return true
    }

    private fun setFrontCamera(front: Boolean): Boolean {
        // The flag must be stored before bindCamera is called, because its listener reads the flag
        // to pick the selector.
        prefs.edit().putBoolean("front_camera", front).apply()
        bindCamera()
        return true
    }

    /** Tono de alarma repetido en el altavoz hasta que se apaga. */
    @Synchronized
    private fun setSiren(on: Boolean): Boolean {
        // Any running tone is released first, so a second on=true restarts it; @Synchronized keeps
        // concurrent calls from interleaving this release-and-replace. If ToneGenerator throws,
        // siren stays null, false is returned and sirenState reports off.
        siren?.release()
        siren = null
        if (!on) return true
        return runCatching {
            siren = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                .apply { startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK) }
        }.isSuccess
    }

    /** Reproduce en el altavoz el audio recibido; false si no se puede reproducir. */
    private fun playMessage(bytes: ByteArray): Boolean {
        // MediaPlayer is given a file path, so the bytes go to a temporary file in cacheDir. The
        // file and the player are dropped on completion, or at once if setDataSource or prepare
        // fails.
        val file = File.createTempFile("mensaje", null, cacheDir).apply { writeBytes(bytes) }
        val player = MediaPlayer()
        return runCatching {
            player.setDataSource(file.path)
            player.setOnCompletionListener {
                it.release()
                file.delete()
            }
            player.prepare()
            player.start()
        }.onFailure {
            player.release()
            file.delete()
        }.isSuccess
    }

    /** Captura PCM de 16 bits, mono, a 16 kHz: el formato que declara la cabecera WAV. */
    private fun startMicrophone() {
        if (audioThread != null ||
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) return
        val bufferSize = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        record.startRecording()
        AudioStreamStore.active = true
        audioThread = Thread {
            val buffer = ByteArray(bufferSize)
            while (!Thread.currentThread().isInterrupted) {
                val count = record.read(buffer, 0, buffer.size)
                // copyOf(count) gives each published block its own array holding exactly the bytes
                // read, because buffer is overwritten by the next read.
                if (count > 0) AudioStreamStore.publish(buffer.copyOf(count))
            }
            record.stop()
            record.release()
        }.apply { start() }
    }

    private fun stopMicrophone() {
        // The thread is not joined. AudioStreamStore is marked inactive at once, while the thread
        // itself stops and releases the record after its current read returns.
        audioThread?.interrupt()
        audioThread = null
        AudioStreamStore.active = false
    }
}
