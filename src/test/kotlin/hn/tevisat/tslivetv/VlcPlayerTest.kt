/*
 * Exercises the player functions named vlc…, cerrarApp and exoTieneFfmpegAudio, and checks both
 * what they return and the state of the MediaPlayer that jugador() returns. The tests probe URLs
 * against a local HTTP server, list and switch tracks, seek, pause and change rate, close the app,
 * pause and resume the host activity while a wake lock is held, and search for ONVIF cameras on
 * loopback. Every test calls arrancar() before any module call. Tests that need playback open a
 * view with paso 4 and wait for the "tamaño de video" status before acting.
 */
package hn.tevisat.tslivetv

import android.content.Context
import android.os.PowerManager
import com.sun.net.httpserver.HttpServer
import expo.modules.vlcplayer.MotorVlc
import expo.modules.vlcplayer.Onvif
import expo.modules.vlcplayer.Wakelock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.videolan.libvlc.LibVLC
import stubs.onvif.CamarasOnvif
import java.net.InetSocketAddress
import java.net.ServerSocket

class VlcPlayerTest : Base() {
  @Test fun versionNativaYCarga() {
    arrancar()
    assertEquals(LibVLC.version(), vlc("vlcVersionNativa"))
    assertEquals(true, vlc("vlcCarga"))
  }

  @Test fun probarUrl() {
    val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    for ((ruta, cuerpo) in listOf("/canal" to "#EXTM3U\n#EXTINF:10,\na.ts\n", "/vacio" to "")) servidor.createContext(ruta) {
      // A length of -1 tells HttpServer that there is no body, whereas 0 would announce a chunked
      // body of unknown size. So /vacio answers 200 with an empty body.
      val b = cuerpo.toByteArray(); it.sendResponseHeaders(200, if (b.isEmpty()) -1 else b.size.toLong()); it.responseBody.use { o -> o.write(b) } }
    servidor.start()
    // Binding port 0 and closing the socket at once leaves a loopback port that nothing listens
    // on, so a request to it fails to connect.
    val libre = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    try {
      arrancar()
      val base = "http://127.0.0.1:${servidor.address.port}"
      assertEquals("conectó", vlc("vlcProbarUrl", "$base/canal"))
      assertEquals("✗ terminó sin datos", vlc("vlcProbarUrl", "$base/vacio"))
      // A refused connection and a missing file both count as an open error, while an empty 200
      // reply is reported apart as ending without data.
      assertEquals("✗ error reportado por el demuxer", vlc("vlcProbarUrl", "http://127.0.0.1:$libre/canal"))
      assertEquals("✗ error reportado por el demuxer", vlc("vlcProbarUrl", "file:///no/existe.m3u8"))
    } finally { servidor.stop(0) }
  }

  private fun reproduciendo(vivo: Boolean = false) =
    vista(mapOf("url" to lista(vivo), "paso" to 4.0)).also { esperarEstado(it, "tamaño de video") }

  @Test fun pistasYElegirlas() {
    arrancar(); reproduciendo()
    // MediaPlayer numbers the tracks of each kind from 0, in playlist order. On opening it selects
    // the first audio track and no subtitle, which gives 0 and -1.
    assertEquals(mapOf("audio" to listOf(mapOf("id" to 0, "nombre" to "Español"), mapOf("id" to 1, "nombre" to "English")),
      "subtitulos" to listOf(mapOf("id" to 0, "nombre" to "ES"), mapOf("id" to 1, "nombre" to "EN")),
      "audioActual" to 0, "subtituloActual" to -1), vlc("vlcPistas"))
    vlc("vlcElegirAudio", 1.0); vlc("vlcElegirSubtitulo", 0.0)
    // Id 9 is not among the tracks, so setAudioTrack and setSpuTrack reject it and the earlier
    // choices stay: audio 1 and subtitle 0.
    vlc("vlcElegirAudio", 9.0); vlc("vlcElegirSubtitulo", 9.0)
    @Suppress("UNCHECKED_CAST") val p = vlc("vlcPistas") as Map<String, Any>
    assertEquals(1 to 0, p["audioActual"] to p["subtituloActual"])
  }

  @Test fun elVigilanteRestauraElAudioCaido() {
    arrancar()
    val v = reproduciendo()
    // MediaPlayer accepts -1 as "disable", so audio is switched off without an error.
    vlc("vlcElegirAudio", -1.0)
    // This advances the main looper's clock by three seconds so that delayed main-thread work
    // runs. Audio is then expected back on track 0.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
    esperarEstado(v, "♪ audio caído · restauro pista 0 ✓")
    assertEquals(0, jugador().audioTrack)
  }

  @Test fun duracionSaltarPausarYVelocidad() {
    arrancar()
    assertEquals(-1.0, vlc("vlcDuracion"))
    reproduciendo()
    // Duration is the summed #EXTINF seconds times 1000, and it is set only when the list ends
    // with #EXT-X-ENDLIST. So 15500 means 15.5 s of segments.
    assertEquals(15500.0, vlc("vlcDuracion"))
    vlc("vlcSaltarA", 9000.9)
    esperar { jugador().time >= 9000 }
    // MediaPlayer.setTime clamps a negative target to 0, so the time drops back below 9000 ms.
    vlc("vlcSaltarA", -5.0)
    esperar { jugador().time < 9000 }
    vlc("vlcPausar", true)
    esperar { !jugador().isPlaying }
    vlc("vlcPausar", false)
    esperar { jugador().isPlaying }
    vlc("vlcVelocidad", 2.0)
    esperar { jugador().velocidad == 2f }
    // A rate of 0 is expected to end as normal speed 1, not as a stopped rate.
    vlc("vlcVelocidad", 0.0)
    esperar { jugador().velocidad == 1f }
  }

  @Test fun enVivoNoSePuedeSaltar() {
    arrancar()
    val v = reproduciendo(vivo = true)
    // A list without #EXT-X-ENDLIST has length -1 and is not seekable, so the jump is expected to
    // be refused with a status.
    vlc("vlcSaltarA", 1000.0)
    esperarEstado(v, "no se puede saltar")
  }

  @Test fun cerrarApp() {
    arrancar()
    // cerrarApp answers true at once, but the activity only starts finishing afterwards, so the
    // close is not completed inside the call.
    assertEquals(true, vlc("cerrarApp"))
    assertFalse(act.isFinishing)
    esperar { act.isFinishing }
  }

  @Test fun sinFfmpegDeExo() {
    arrancar()
    assertEquals(false, vlc("exoTieneFfmpegAudio"))
  }

  @Test fun cicloDeVida() {
    arrancar()
    reproduciendo()
    val url = jugador().media.uri.toString()
    val opciones = jugador().media.opciones.toList()
    val candado = (RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vlc").apply { acquire() }
    // The partial wake lock is registered in Wakelock.tomados so the test can see whether pausing
    // the host activity releases it.
    Wakelock.tomados.add(candado)
    // Pausing the activity is expected to stop playback and drop the media. Resuming must then
    // rebuild the media with the same URL and the same options, in the same order.
    control!!.pause()
    esperar { !jugador().isPlaying && jugador().media == null }
    assertFalse(candado.isHeld)
    control!!.resume()
    esperar { jugador().isPlaying }
    assertEquals(url, jugador().media.uri.toString())
    assertEquals(opciones, jugador().media.opciones)
    // Taking the activity through stop and destroy is expected to release the engine, so
    // MotorVlc.jugador() turns null.
    control!!.pause().stop().destroy()
    esperar { MotorVlc.jugador() == null }
  }

  @Test fun buscarCamarasOnvif() {
    arrancar()
    CamarasOnvif("Cámara Patio", "Entrada").use { red ->
      Onvif.destino = InetSocketAddress("127.0.0.1", red.puerto)
      // Replies can arrive in any order, so the results are sorted by address before they are
      // compared.
      assertEquals(listOf(
        mapOf("direccion" to "127.0.0.2", "xaddrs" to "http://127.0.0.2/onvif/device_service", "nombre" to "Cámara Patio"),
        mapOf("direccion" to "127.0.0.3", "xaddrs" to "http://127.0.0.3/onvif/device_service", "nombre" to "Entrada"),
      ), (vlc("vlcOnvifBuscar", 500.0) as List<*>).sortedBy { (it as Map<*, *>)["direccion"] as String })
    }
    CamarasOnvif().use { red ->
      Onvif.destino = InetSocketAddress("127.0.0.1", red.puerto)
      val antes = System.currentTimeMillis()
      // With no camera answering, the empty list is expected only after the whole 300 ms wait,
      // which the elapsed-time check confirms.
      assertEquals(emptyList<Any>(), vlc("vlcOnvifBuscar", 300.0))
      assertTrue(System.currentTimeMillis() - antes >= 300)
    }
  }
}
