/*
 * Checks VlcPlayerView's numbered status messages as it builds its layout, gets the engine, binds
 * and plays, and how far it goes for each paso value. It also checks how props act on the shared
 * player: url, reatar, aspecto, and the engine and media options. Finally it checks what
 * destroying a view does under each modoSoltado. Views are created with vista(), changed through
 * ponerProps, which applies props in map order and then OnViewDidUpdateProps, and removed with
 * destruirVista. Several views can exist, but only the one that owns the player is expected to
 * change it through an empty url or on destroy.
 */
package hn.tevisat.tslivetv

import expo.modules.vlcplayer.MotorVlc
import expo.modules.vlcplayer.VlcPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.videolan.libvlc.MediaPlayer.ScaleType

class VlcPlayerViewTest : Base() {
  @Test fun pasoCuatroReproduceLaUrlYAvisaElTamano() {
    arrancar()
    val url = lista()
    val v = vista(mapOf("url" to url, "paso" to 4.0))
    esperarEstado(v, "tamaño de video")
    val e = estados(v)
    assertEquals("en ventana · paso 4 · layoutAndroid true · surface", e[0])
    assertEquals(listOf("1· voy a construir el VLCVideoLayout", "1· VLCVideoLayout agregado ✓",
      "2· voy a pedir el motor (se crea en su propio hilo)",
      "2· motor listo ✓ (chroma por defecto · desentrelazado yadif auto · decodificador auto)",
      "3· voy a atar (SurfaceView)"), e.subList(1, 6))
    // The bind status carries extra text after the check mark, so only its start is compared.
    assertTrue(e[6].startsWith("3· atado ✓ "))
    // After step 4, the statuses are expected in exactly this order, with nothing between them.
    assertEquals(listOf("4· voy a reproducir", "abriendo", "reproduciendo", "hay video", "tamaño de video"), e.subList(7, 12))
    // The size comes from the last event this view sent. MediaPlayer's video track always has a
    // 1:1 sample aspect, so sar is 1.0, while 1280×720 comes from the playlist's RESOLUTION
    // attribute.
    val tam = act.appContext.eventos.last { it.origen === v }.datos
    assertEquals(listOf(1280, 720, 1.0), listOf(tam["ancho"], tam["alto"], tam["sar"]))
    assertEquals(url, jugador().media.uri.toString())
  }

  @Test fun pasoDosSoloPideElMotor() {
    arrancar()
    val v = vista(mapOf("url" to lista(), "paso" to 2.0))
    esperar { estados(v).any { it.startsWith("2· motor listo") } }
    esperar { MotorVlc.jugador() != null }
    // With paso 2 the engine is created, but no step 3 or 4 runs, so the player gets no media.
    assertFalse(estados(v).any { it.startsWith("3·") || it.startsWith("4·") })
    assertNull(jugador().media)
  }

  @Test fun estadosRepetidosUnaVezYPropsSinUrlNoReabren() {
    arrancar()
    val v = vista(mapOf("url" to lista(), "paso" to 4.0))
    esperarEstado(v, "tamaño de video")
    // Two pause-and-resume rounds are expected to leave exactly two "reproduciendo" statuses in
    // all.
    repeat(2) { vlc("vlcPausar", true); vlc("vlcPausar", false) }
    esperar { estados(v).count { it == "reproduciendo" } == 2 }
    // A props batch without a url, here only aspecto, must neither reopen nor replay, so the
    // counts stay at 2 and 1.
    act.appContext.ponerProps(v, mapOf("aspecto" to "16:9"))
    asentar()
    assertEquals(2, estados(v).count { it == "reproduciendo" })
    assertEquals(1, estados(v).count { it == "abriendo" })
  }

  @Test fun canalNuevoConYSinReatar() {
    arrancar()
    val v = vista(mapOf("url" to lista(), "paso" to 4.0))
    esperarEstado(v, "tamaño de video")
    val otra = lista()
    // A new url, with reatar left as it is, stops playback, unbinds and binds again before playing
    // the new list.
    act.appContext.ponerProps(v, mapOf("url" to otra))
    esperar { estados(v).count { it == "tamaño de video" } == 2 }
    assertTrue("3· canal nuevo: paro, desato y vuelvo a atar" in estados(v))
    assertEquals(otra, jugador().media.uri.toString())
    val tercera = lista()
    // reatar comes first because props apply in map order, so it is already false when the url
    // arrives. The new channel then plays without the rebind, and that status still appears once.
    act.appContext.ponerProps(v, mapOf("reatar" to false, "url" to tercera))
    esperar { estados(v).count { it == "tamaño de video" } == 3 }
    assertEquals(1, estados(v).count { it == "3· canal nuevo: paro, desato y vuelvo a atar" })
    assertEquals(tercera, jugador().media.uri.toString())
  }

  @Test fun aspectos() {
    arrancar()
    val v = vista(mapOf("url" to lista(), "paso" to 4.0))
    esperarEstado(v, "tamaño de video")
    // Known ratios map to scale types. 21:9 has no scale type of its own, so it uses best fit plus
    // an explicit aspect string. Any other value falls back to best fit with no aspect string. The
    // aspect name serves as the assertion message.
    for ((aspecto, esperado) in listOf("4:3" to ScaleType.SURFACE_4_3, "16:9" to ScaleType.SURFACE_16_9,
        "21:9" to ScaleType.SURFACE_BEST_FIT, "estirar" to ScaleType.SURFACE_FILL,
        "llenar" to ScaleType.SURFACE_FIT_SCREEN, "otro" to ScaleType.SURFACE_BEST_FIT)) {
      act.appContext.ponerProps(v, mapOf("aspecto" to aspecto))
      assertEquals(aspecto, esperado, jugador().videoScale)
      assertEquals(if (aspecto == "21:9") "21:9" else null, jugador().aspectRatio)
    }
  }

  @Test fun opcionesDelMotorYDelMedio() {
    arrancar()
    // chroma and hw go into the LibVLC engine options, and the rest go into the Media options. hw
    // "forzado" turns on both hardware decoding and its force flag.
    val v = vista(mapOf("url" to lista(), "paso" to 4.0, "chroma" to "RV32", "hw" to "forzado",
      "desentrelazado" to "blend", "peineAuto" to false, "referer" to "http://origen", "agente" to "Caja/1",
      "cache" to 3000.0, "silencio" to true))
    esperarEstado(v, "reproduciendo")
    val motor = jugador().libVLC.opciones
    assertTrue(motor.containsAll(listOf("--android-display-chroma", "RV32", "--avcodec-hw=any")))
    val medio = jugador().media
    assertTrue(medio.hw && medio.hwForzado)
    assertTrue(medio.opciones.containsAll(listOf(":network-caching=3000", ":live-caching=3000", ":deinterlace=1",
      ":deinterlace-mode=blend", ":http-referrer=http://origen", ":http-user-agent=Caja/1", ":no-audio")))
    // The requested cache must not leave a 1000 ms network cache next to it.
    assertFalse(":network-caching=1000" in medio.opciones)
    // silencio adds :no-audio to the media and is also named in the play status.
    assertTrue("4· voy a reproducir (sin audio)" in estados(v))
  }

  @Test fun hwNoEnElMotor() {
    arrancar()
    val v = vista(mapOf("paso" to 2.0, "hw" to "no"))
    esperar { MotorVlc.jugador() != null }
    // hw "no" is expected to reach the engine as --avcodec-hw=none, even with paso 2 and no url.
    assertTrue("--avcodec-hw=none" in jugador().libVLC.opciones)
  }

  @Test fun urlVaciaSoloParaLaDuenia() {
    arrancar()
    val duenia = vista(mapOf("url" to lista(), "paso" to 4.0))
    esperarEstado(duenia, "reproduciendo")
    val otra = vista(mapOf("paso" to 1.0))
    // An empty url from a view that does not own the player leaves playback running, while null
    // from the owner stops it.
    act.appContext.ponerProps(otra, mapOf("url" to ""))
    assertTrue(jugador().isPlaying)
    act.appContext.ponerProps(duenia, mapOf("url" to null))
    esperar { !jugador().isPlaying }
  }

  @Test fun urlVaciaMientrasSePreparaElMotorNoDejaElCanalPendiente() {
    arrancar()
    val v = vista(mapOf("url" to lista(), "paso" to 4.0))
    // Clearing the url while the engine is still being made must drop the pending channel. Binding
    // still finishes, but no play step follows and no media is set.
    act.appContext.ponerProps(v, mapOf("url" to ""))
    esperar { estados(v).any { it.startsWith("3· atado ✓") } }
    asentar()
    assertFalse("4· voy a reproducir" in estados(v))
    assertNull(jugador().media)
  }

  /**
   * Plays in one view with the given modoSoltado and then destroys it, leaving the player for the
   * caller to check: 0 stops it, 1 keeps it playing, 2 releases the engine.
   */
  private fun soltar(modo: Double, props: Map<String, Any?> = emptyMap()): VlcPlayerView {
    arrancar()
    val v = vista(mapOf("url" to lista(), "paso" to 4.0, "modoSoltado" to modo) + props)
    esperarEstado(v, "reproduciendo")
    act.appContext.destruirVista(v)
    return v
  }

  @Test fun soltarCeroDetiene() { soltar(0.0); esperar { !jugador().isPlaying } }

  @Test fun soltarUnoLoDejaAndando() {
    soltar(1.0); asentar()
    assertTrue(jugador().isPlaying)
  }

  @Test fun soltarDosLibera() { soltar(2.0); esperar { MotorVlc.jugador() == null } }

  @Test fun soltarLaQueNoEsDueniaNoToca() {
    arrancar()
    val duenia = vista(mapOf("url" to lista(), "paso" to 4.0))
    esperarEstado(duenia, "reproduciendo")
    // Destroying a view that never played, even with mode 2, is expected to leave the owner's
    // playback running.
    act.appContext.destruirVista(vista(mapOf("paso" to 1.0, "modoSoltado" to 2.0)))
    asentar()
    assertTrue(jugador().isPlaying)
  }

  @Test fun soltarConTexturaRedibujaLaVentana() {
    arrancar()
    assertEquals(0, vlc("vlcRedibujoUltimo"))
    // With textura true, destroying the view is expected to raise the redraw counter above 0
    // within 200 ms of looper time.
    val v = vista(mapOf("url" to lista(), "paso" to 4.0, "textura" to true))
    esperarEstado(v, "reproduciendo")
    assertTrue(jugador().textura)
    act.appContext.destruirVista(v)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
    assertTrue(vlc("vlcRedibujoUltimo") as Int > 0)
  }
}
