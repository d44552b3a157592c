/*
 * Draws the single Compose screen from state passed in by its caller, so most controls only set
 * that state or call back into MainActivity. Starting and stopping the camera and the microphone
 * switch go through the activity. The torch and front-camera switches send an intent extra to
 * CameraStreamService, but only while the camera runs. Registration posts the stream address and
 * token to a user-given server on an IO thread, then stores the returned id and secret in the
 * "camera" preferences.
 */
package com.weltaro.ipcamera

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Pantalla principal: estado, direcciones del flujo, controles y registro de la cámara. */
@Composable
fun mainContent(
    activity: MainActivity,
    prefs: SharedPreferences,
    token: String,
    time: MutableState<String>,
    battery: MutableIntState,
    charging: MutableState<Boolean>,
    running: MutableState<Boolean>,
    microphoneEnabled: MutableState<Boolean>,
    torch: MutableState<Boolean>,
    front: MutableState<Boolean>,
    cameraName: MutableState<String>,
    registeredCameraId: MutableState<Int>,
    registrationSecret: MutableState<String>,
    pairingCode: MutableState<String>,
    registrationBusy: MutableState<Boolean>,
    registrationStatus: MutableState<String>
) {
    // Coroutines launched in this scope are cancelled when mainContent leaves the composition.
    val scope = rememberCoroutineScope()
    // The code names no registration server, so this stored address is what points it at one.
    val registrationUrl = remember { mutableStateOf(prefs.getString("registration_url", null) ?: "") }
    // Looked up again on every recomposition; null hides the stream addresses and blocks
    // registration.
    val ip = NetworkUtils.localIpv4(activity)

    // Gives MainActivity a callback that turns the microphone switch on once the permission is
    // granted. The callback is removed when the screen is disposed, so the activity keeps no
    // lambda over stale state.
    DisposableEffect(activity) {
        activity.onMicrophonePermissionGranted = { microphoneEnabled.value = true }
        onDispose { activity.onMicrophonePermissionGranted = null }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("WeltaRo IP Camera", style = MaterialTheme.typography.headlineSmall)
        Text("Hora: ${time.value}")
        // The if binds to the text after +, so 80 while charging gives "Batería: 80% (cargando)".
        Text("Batería: ${battery.intValue}%" + if (charging.value) " (cargando)" else "")
        Text(if (running.value) "Cámara en marcha" else "Cámara detenida")
        Text(if (microphoneEnabled.value) "Micrófono activado" else "Micrófono desactivado")
        if (ip == null) {
            Text("Sin dirección Wi-Fi: conecta el teléfono a una red Wi-Fi")
        } else {
            Text("Vídeo: http://$ip:8080/video?token=$token")
            Text("Audio: http://$ip:8080/audio?token=$token")
        }
        // The running state is taken from toggleCamera's return value.
        Button(onClick = { running.value = activity.toggleCamera(running.value) }) {
            Text(if (running.value) "Detener cámara" else "Iniciar cámara")
        }
        // This switch does not change microphoneEnabled itself; MainActivity decides, and the
        // permission callback above can set it later.
        labeledSwitch("Micrófono", microphoneEnabled.value) { activity.setMicrophoneEnabled(it) }
        labeledSwitch("Linterna", torch.value) {
            torch.value = it
            // While the camera is stopped, only the screen state changes; the extra reaches the
            // service only while it runs.
            if (running.value) tellService(activity, "torch_enabled", it)
        }
        labeledSwitch("Cámara frontal", front.value) {
            front.value = it
            if (running.value) tellService(activity, "front_camera", it)
        }

        // The name is stored only after a registration succeeds, as camera_registration_name.
        OutlinedTextField(cameraName.value, { cameraName.value = it }, label = { Text("Nombre de la cámara") })
        OutlinedTextField(pairingCode.value, { pairingCode.value = it }, label = { Text("Código de emparejamiento") })
        OutlinedTextField(
            registrationUrl.value,
            {
                registrationUrl.value = it
                // The server address is written to preferences on every keystroke, so it survives
                // a restart.
                prefs.edit().putString("registration_url", it).apply()
            },
            label = { Text("Servidor de registro") }
        )
        Button(
            enabled = !registrationBusy.value,
            onClick = {
                val code = pairingCode.value.trim()
                val server = registrationUrl.value.trim().trimEnd('/')
                if (code.isEmpty() || server.isEmpty() || ip == null) {
                    registrationStatus.value = "Hacen falta el código, el servidor de registro y una red Wi-Fi"
                    return@Button
                }
                val name = cameraName.value
                val body = JSONObject()
                    .put("pairing_code", code)
                    .put("name", name)
                    .put("url", "http://$ip:8080")
                    .put("token", token)
                registrationBusy.value = true
                registrationStatus.value = "Registrando…"
                scope.launch {
                    // try is used as an expression, so every outcome, including a thrown
                    // exception, ends up as the status text.
                    registrationStatus.value = try {
                        val (status, answer) = withContext(Dispatchers.IO) { postJson("$server/register", body) }
                        if (status in 200..299) {
                            // getInt and getString throw JSONException when a 2xx answer lacks the
                            // field, and the catch below turns that into "Error de registro: …".
                            val id = answer.getInt("camera_id")
                            val secret = answer.getString("secret")
                            // Stores the name that was read before launch, so it matches what was
                            // sent even if the field was edited during the request.
                            prefs.edit()
                                .putInt("registered_camera_id", id)
                                .putString("camera_registration_secret", secret)
                                .putString("camera_registration_name", name)
                                .apply()
                            registeredCameraId.value = id
                            registrationSecret.value = secret
                            "Cámara registrada"
                        } else {
                            // A non-2xx answer shows its "error" field, or, for example, "Error
                            // 404" when postJson returned an empty object.
                            answer.optString("error").ifEmpty { "Error $status" }
                        }
                    } catch (error: Exception) {
                        "Error de registro: ${error.message}"
                    }
                    // Runs after success and failure alike, which re-enables the button.
                    registrationBusy.value = false
                }
            }
        ) { Text("Registrar") }
        if (registrationStatus.value.isNotEmpty()) Text(registrationStatus.value)
        // An id of 0 is treated as no registration.
        if (registeredCameraId.value != 0) Text("Cámara registrada con id ${registeredCameraId.value}")
    }
}

@Composable
private fun labeledSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Switch(checked, onCheckedChange)
        Text(label)
    }
}

/** Sends a switch's new value to the running service as the extra named like its stored flag. */
private fun tellService(activity: MainActivity, extra: String, value: Boolean) {
    // startService delivers the intent to onStartCommand of the running service, which applies
    // only the extras that are present.
    activity.startService(Intent(activity, CameraStreamService::class.java).putExtra(extra, value))
}

/** POST with a JSON body; returns the status code and the JSON answer ({} when it has none). */
private fun postJson(url: String, body: JSONObject): Pair<Int, JSONObject> {
    // This is blocking I/O: the caller runs it on Dispatchers.IO, because Android refuses network
    // calls on the main thread.
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    val status = connection.responseCode
    // Statuses of 400 and above are read from errorStream, which may be null. An absent or
    // non-JSON body yields an empty JSONObject; for example, an HTML error page with status 502
    // gives 502 to {}.
    val text = (if (status < 400) connection.inputStream else connection.errorStream)
        ?.bufferedReader()?.use { it.readText() }.orEmpty()
    return status to (runCatching { JSONObject(text) }.getOrNull() ?: JSONObject())
}
