/*
 * Serves the camera's HTTP interface on NanoHTTPD, where every request goes through serve. OPTIONS
 * requests are answered first, then the listed paths are checked for a token query parameter
 * matching accessToken. The path then picks a handler, which either calls one of the injected
 * lambdas or reads FrameStore or AudioStreamStore. Every response returned, early or not, goes
 * through withCors. The /torch, /siren and /camera toggles report the current state when their
 * parameter is absent, and otherwise call their controller. /video starts one writer thread per
 * client, which feeds a pipe that the chunked response reads.
 */
package com.weltaro.ipcamera

import android.content.Context
import android.os.BatteryManager
import android.util.Base64
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream

/**
 * Each controller lambda returns whether the change was accepted, and each state lambda reports
 * the current value.
 */
class MjpegHttpServer(
    private val accessToken: String,
    port: Int = 8080,
    private val torchController: (Boolean) -> Boolean,
    private val torchState: () -> Boolean,
    private val sirenController: (Boolean) -> Boolean,
    private val sirenState: () -> Boolean,
    private val messageController: (ByteArray) -> Boolean,
    private val cameraController: (Boolean) -> Boolean,
    private val cameraState: () -> Boolean,
    private val context: Context
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.OPTIONS) {
            // Answered before the token check, so a browser preflight, which carries no token,
            // still gets a 204 with CORS headers.
            return newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "").withCors()
        }
        val protectedEndpoints = setOf("/video", "/audio", "/torch", "/siren", "/status", "/message", "/camera")
        // Only the listed paths need a token, so "/" and unknown paths skip this check. A missing
        // or different token gives 401. If token is repeated, only its first value is compared.
        if (session.uri in protectedEndpoints && session.parameters["token"]?.firstOrNull() != accessToken) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain; charset=utf-8", "Token inválido").withCors()
        }
        val response = when (session.uri) {
            "/" -> newFixedLengthResponse(
                Response.Status.OK,
                "text/plain; charset=utf-8",
                "WeltaRo IP Camera: servidor activo"
            )

            "/torch" -> {
                val requested = session.parameters["on"]?.firstOrNull()
                if (requested == null) {
                    newFixedLengthResponse(
                        Response.Status.OK,
                        "application/json; charset=utf-8",
                        """{"ok":true,"enabled":${torchState()}}"""
                    )
                } else {
                    // Only "1", "true" or "on", ignoring case, switch the torch on. For example
                    // on=ON gives true, while on=yes or on=0 gives false.
                    val enabled = requested == "1" || requested.equals("true", true) || requested.equals("on", true)
                    val accepted = torchController(enabled)
                    // A refused change returns 503 and reports the state read back from torchState
                    // rather than the requested value.
                    newFixedLengthResponse(
                        if (accepted) Response.Status.OK else Response.Status.SERVICE_UNAVAILABLE,
                        "application/json; charset=utf-8",
                        """{"ok":$accepted,"enabled":${if (accepted) enabled else torchState()}}"""
                    )
                }
            }

            "/siren" -> {
                val requested = session.parameters["on"]?.firstOrNull()
                if (requested == null) {
                    newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", """{"ok":true,"enabled":${sirenState()}}""")
                } else {
                    val enabled = requested == "1" || requested.equals("true", true) || requested.equals("on", true)
                    val accepted = sirenController(enabled)
                    newFixedLengthResponse(if (accepted) Response.Status.OK else Response.Status.SERVICE_UNAVAILABLE, "application/json; charset=utf-8", """{"ok":$accepted,"enabled":${if (accepted) enabled else sirenState()}}""")
                }
            }

            "/audio" -> {
                // This early return skips the withCors at the end, so it adds the CORS headers
                // itself.
                if (!AudioStreamStore.active) {
                    return newFixedLengthResponse(
                        Response.Status.SERVICE_UNAVAILABLE,
                        "text/plain; charset=utf-8",
                        "Activa el micrófono en la aplicación WeltaRo IP Camera"
                    ).withCors()
                }
                // Chunked, because the WAV stream has no known length.
                newChunkedResponse(
                    Response.Status.OK,
                    "audio/wav",
                    AudioStreamStore.openWavStream()
                )
            }

            "/status" -> {
                val batteryManager = context.getSystemService(BatteryManager::class.java)
                // Reported as -1 when the BatteryManager service is unavailable, and charging is
                // then false.
                val battery = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                val charging = batteryManager?.isCharging ?: false
                newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", """{"ok":true,"battery":$battery,"charging":$charging}""")
            }
            "/message" -> {
                if (session.method != Method.POST) {
                    newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain; charset=utf-8", "POST requerido")
                } else {
                    Log.i("WeltaRoCamera", "POST /message recibido")
                    try {
                        val bodyFiles = mutableMapOf<String, String>()
                        // NanoHTTPD stores a non-multipart POST body in the map under "postData".
                        session.parseBody(bodyFiles)
                        // A missing body becomes an empty string, which decodes to no bytes and is
                        // rejected below.
                        val encoded = (bodyFiles["postData"] ?: "").trim()
                        Log.i("WeltaRoCamera", "Mensaje recibido: ${encoded.length} caracteres")
                        // Invalid Base64 yields null instead of throwing, which leads to a 400.
                        val audioBytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull()
                        Log.i("WeltaRoCamera", "Mensaje decodificado: ${audioBytes?.size ?: 0} bytes")
                        // Short-circuiting means messageController is only called with non-empty
                        // decoded bytes.
                        val accepted = audioBytes != null && audioBytes.isNotEmpty() && messageController(audioBytes)
                        newFixedLengthResponse(if (accepted) Response.Status.OK else Response.Status.BAD_REQUEST, "application/json; charset=utf-8", """{"ok":$accepted}""")
                    } catch (error: Throwable) {
                        Log.e("WeltaRoCamera", "Error procesando /message", error)
                        newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json; charset=utf-8", """{"ok":false}""")
                    }
                }
            }

            "/camera" -> {
                val requested = session.parameters["front"]?.firstOrNull()
                if (requested == null) {
                    newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", """{"ok":true,"front":${cameraState()}}""")
                } else {
                    // "front" is accepted as a word; any other value selects the back camera.
                    val front = requested == "1" || requested.equals("true", true) || requested.equals("front", true)
                    val accepted = cameraController(front)
                    newFixedLengthResponse(if (accepted) Response.Status.OK else Response.Status.SERVICE_UNAVAILABLE, "application/json; charset=utf-8", """{"ok":$accepted,"front":${if (accepted) front else cameraState()}}""")
                }
            }

            "/video" -> {
                // The pipe holds 64 KiB, so the writer blocks while it is full until the server
                // reads the data out to the client.
                val input = PipedInputStream(64 * 1024)
                val output = PipedOutputStream(input)
                // Writes the latest JPEG frame as a multipart part roughly every 100 ms until the client disconnects
                Thread {
                    try {
                        while (true) {
                            val jpeg = FrameStore.current()
                            // Until a first frame exists, the loop polls every 100 ms without
                            // sending anything.
                            if (jpeg == null) {
                                Thread.sleep(100)
                                continue
                            }
                            // Each part opens with the boundary named in the content type. For
                            // example a 2000-byte frame gets "--frame", then "Content-Type:
                            // image/jpeg" and "Content-Length: 2000", then a blank line.
                            val headers = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n"
                            output.write(headers.toByteArray(Charsets.UTF_8))
                            output.write(jpeg)
                            output.write("\r\n".toByteArray(Charsets.UTF_8))
                            output.flush()
                            Thread.sleep(100)
                        }
                    } catch (_: IOException) {
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag that sleep cleared before the thread ends.
                        Thread.currentThread().interrupt()
                    } finally {
                        // Closing the output ends the input stream, so the chunked response
                        // finishes. A write to a pipe whose reader has closed throws IOException,
                        // which ends the loop when the client leaves.
                        runCatching { output.close() }
                    }
                }.apply { isDaemon = true }.start()
                // The response reads from the pipe while the thread above writes to it.
                newChunkedResponse(
                    Response.Status.OK,
                    "multipart/x-mixed-replace; boundary=frame",
                    input
                )
            }

            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "No encontrado")
        }
        return response.withCors()
    }

    /**
     * Adds the headers to this same response and returns it, so calls can be chained at each
     * return point.
     */
    private fun Response.withCors(): Response = apply {
        addHeader("Access-Control-Allow-Origin", "*")
        addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        addHeader("Access-Control-Allow-Headers", "Content-Type, Range")
        addHeader("Access-Control-Expose-Headers", "Content-Type, Content-Length, Accept-Ranges")
        // Lets browsers answer Private Network Access preflights from public pages aimed at this
        // local server.
        addHeader("Access-Control-Allow-Private-Network", "true")
    }

}
