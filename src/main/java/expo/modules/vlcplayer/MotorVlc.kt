/*
 * Keeps one process-wide LibVLC engine and its MediaPlayer, runs the player calls on a single
 * daemon thread in submission order, and reports player events as short text messages to the
 * caller that currently owns the engine. preparar builds the engine, or rebuilds it when the
 * option list changes. abrir then loads a URL with per-media options and starts a watchdog that
 * ticks on the main looper. On each tick the watchdog restores a dropped audio track, escalates
 * when time advances but no video output exists, and reads the video size. tomar and soltarDuenio
 * decide who hears the messages, and liberar tears everything down.
 */
package expo.modules.vlcplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

object MotorVlc {

    /**
     * Almost every player call is queued here, so calls run one at a time and in the order they
     * were made; the daemon flag keeps this thread from holding the process alive.
     */
    private val hilo: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vlc-motor").apply { isDaemon = true }
    }
    /**
     * Delivers messages to the listener and schedules the watchdog ticks.
     */
    private val principal = Handler(Looper.getMainLooper())

    @Volatile private var vlc: LibVLC? = null
    @Volatile private var player: MediaPlayer? = null
    /**
     * Increases each time crear succeeds, so a caller can compare generacion() values to detect
     * that the player object was replaced.
     */
    @Volatile private var generacionMotor = 0
    @Volatile private var opcionesVivas: List<String>? = null // para no recrear si no cambian

    /**
     * Compared by identity (===), not equals.
     */
    @Volatile private var duenio: Any? = null
    @Volatile private var escucha: ((String) -> Unit)? = null
    // La superficie del dueño, para reengancharla si se queda sin video.
    @Volatile private var reenganche: (() -> Unit)? = null

    /**
     * The fields from here to cacheActual and silencioActual hold the arguments of the last open,
     * which aFrente and the step-2 reopen replay.
     */
    @Volatile private var urlActual: String? = null
    @Volatile private var hwActual: String = "auto"
    @Volatile private var deintActual: String = "yadif"
    /**
     * True from abrir until detener or liberar; aFrente reopens only while it is true.
     */
    @Volatile private var estabaTocando = false

    @Volatile private var refererActual: String = ""
    @Volatile private var agenteActual: String = ""

    @Volatile private var peineAutoActual: Boolean = true

    @Volatile private var cacheActual = 0
    @Volatile private var silencioActual = false

    /**
     * -1 means no Vout event since the last open; otherwise it holds the last reported vout count.
     */
    @Volatile private var ultimoVout = -1

    @Volatile private var tamanoPendiente = false
    @Volatile private var intentosTamano = 0

    /**
     * 0 means the no-video clock is not running.
     */
    @Volatile private var sinVideoDesde = 0L
    @Volatile private var escalonSinVideo = 0 // 0 nada · 1 tras reenganchar · 2 tras reabrir
    /**
     * Player time sampled on the previous watchdog tick; -1 means no sample yet.
     */
    @Volatile private var ultimoTiempo = -1L

    /**
     * Audio track id the watchdog restores; -1 means none is known yet.
     */
    @Volatile private var pistaPreferida = -1

    /**
     * Ticks come every 3000 ms, so step 1 fires on the second tick after the clock starts (6000 ≥
     * 4000), and step 2 fires two ticks after that (6000 ≥ 6000).
     */
    private const val SIN_VIDEO_ESCALON_1_MS = 4000L
    private const val SIN_VIDEO_ESCALON_2_MS = 6000L

    /**
     * Added to every Media; when cacheMs > 0 the two caching entries are replaced by that value.
     */
    private val OPCIONES_MEDIA = arrayOf(
        ":network-caching=1000",
        ":live-caching=1000",
        ":http-reconnect=true",
        ":no-video-title-show",
        ":aout=android_audiotrack",
        ":input-repeat=0",
    )

    private const val TAMANO_INTENTOS_MAX = 10

    /**
     * "no" disables hardware decoding and any other value allows it; the chroma goes in as a
     * separate flag and value only when it is not blank.
     */
    fun opciones(chroma: String, desentrelazado: String, hw: String): ArrayList<String> {
        val l = arrayListOf(
            "--drop-late-frames",
            "--intf=dummy",
            "--no-stats",
            "--no-osd",
            "--network-caching=1500",
            "--live-caching=1500",
            "--http-reconnect",
            "--rtsp-tcp",
            if (hw == "no") "--avcodec-hw=none" else "--avcodec-hw=any",
            "--clock-jitter=0",
            "--clock-synchro=0",
        )
        if (chroma.isNotBlank()) {
            l.add("--android-display-chroma")
            l.add(chroma)
        }
        return l
    }

    /**
     * Fallback list tried when the engine cannot be created with the requested options.
     */
    private fun opcionesMinimas(): ArrayList<String> = arrayListOf("--no-stats")

    /**
     * Null before the first preparar completes and after liberar.
     */
    fun jugador(): MediaPlayer? = player

    fun generacion(): Int = generacionMotor

    fun esDuenio(quien: Any): Boolean = duenio === quien

    /**
     * Owner and listener are always replaced, but a null reattach argument leaves the previous
     * owner's callback in place.
     */
    fun tomar(quien: Any, f: (String) -> Unit, reengancharSuperficie: (() -> Unit)? = null) {
        duenio = quien
        escucha = f
        if (reengancharSuperficie != null) reenganche = reengancharSuperficie
    }

    /**
     * A stale owner calling after someone else took over changes nothing.
     */
    fun soltarDuenio(quien: Any) {
        if (duenio === quien) {
            duenio = null
            escucha = null
            reenganche = null
        }
    }

    /**
     * The listener is read only when the posted block runs, so a message queued before an
     * ownership change reaches the new listener, or no one.
     */
    private fun avisar(texto: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) escucha?.invoke(texto)
        else principal.post { escucha?.invoke(texto) }
    }

    private fun enPrincipal(f: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) f() else principal.post(f)
    }

    /**
     * Checks the options on the main thread and creates the engine on the worker, then posts
     * alListo to main with the player (possibly null) and an optional warning; with an existing
     * player and equal options it just hands back that player.
     */
    fun preparar(ctx: Context, opciones: ArrayList<String>, alListo: (MediaPlayer?, String?) -> Unit) {
        val app = ctx.applicationContext
        enPrincipal {
            // List equality; after a fallback start opcionesVivas holds only the minimal list, so
            // the next call with the full options rebuilds again.
            if (player != null && opcionesVivas != opciones.toList()) {
                // liberar() clears the owner, listener and reattach callback; they are saved and put
                // back so the current owner keeps getting messages and reattach requests from the
                // new player.
                val d = duenio; val f = escucha; val r = reenganche
                // Already on main, so liberar's body runs inline here; its release work is queued
                // on the worker ahead of the creation task below, so the old player is freed
                // first.
                liberar()
                duenio = d; escucha = f; reenganche = r
            }
            hilo.execute {
                var avisoInicial: String? = null
                if (player == null) {
                    try {
                        crear(app, opciones)
                    } catch (t: Throwable) {
                        // Reason cut to 60 characters to keep the message short.
                        val por = (t.message ?: t.toString()).take(60)
                        try {
                            crear(app, opcionesMinimas())
                            avisoInicial = "arrancó SIN las opciones nuevas — alguna no existe ($por)"
                        } catch (t2: Throwable) {
                            avisoInicial = "ni con las opciones mínimas: " +
                                (t2.message ?: t2.toString()).take(60)
                        }
                    }
                }
                val p = player
                // The player is read on the worker, and the callback runs on main.
                principal.post { alListo(p, avisoInicial) }
            }
        }
    }

    /**
     * If building the player fails, the half-built LibVLC is released and the error is rethrown;
     * the shared fields are assigned only after everything succeeds.
     */
    private fun crear(app: Context, opciones: ArrayList<String>) {
        var libre: LibVLC? = null
        try {
            val libVLC = LibVLC(app, opciones)
            libre = libVLC
            val mp = MediaPlayer(libVLC)
            mp.setEventListener { e ->
                when (e.type) {
                    MediaPlayer.Event.Opening -> avisar("abriendo")
                    // Buffering at 100% is not reported.
                    MediaPlayer.Event.Buffering -> if (e.buffering < 100f) avisar("cargando")
                    MediaPlayer.Event.Playing -> avisar("reproduciendo")
                    MediaPlayer.Event.EncounteredError -> avisar("error de VLC")
                    MediaPlayer.Event.EndReached -> avisar("fin")
                    // "d:" carries the new length as reported by the event.
                    MediaPlayer.Event.LengthChanged -> avisar("d:" + e.lengthChanged)
                    MediaPlayer.Event.Vout -> {
                        // Stored for revisarVideo and leerTamano, which run on the worker.
                        ultimoVout = e.voutCount
                        avisar(if (e.voutCount > 0) "hay video" else "sin salida de video")
                        if (e.voutCount > 0) hilo.execute { leerTamano() }
                    }
                    MediaPlayer.Event.TimeChanged -> {
                        val ahora = System.currentTimeMillis()
                        // Throttles progress to one "t:" message per PROGRESO_MS; with events
                        // every 250 ms, only about one message a second gets through.
                        if (ahora - ultimoProgreso >= PROGRESO_MS) {
                            ultimoProgreso = ahora
                            avisar("t:" + e.timeChanged)
                        }
                    }
                }
            }
            vlc = libVLC
            player = mp
            opcionesVivas = opciones.toList()
            generacionMotor++
        } catch (t: Throwable) {
            if (libre != null) try { libre.release() } catch (_: Throwable) {}
            throw t
        }
    }

    /**
     * Shared by every player and never reset by an open.
     */
    @Volatile private var ultimoProgreso = 0L
    private const val PROGRESO_MS = 1000L

    /**
     * Public entry for a fresh open: it clears the preferred track and the no-video escalation.
     */
    fun abrir(
        url: String,
        hw: String = "auto",
        desentrelazado: String = "yadif",
        referer: String = "",
        agente: String = "",
        peineAuto: Boolean = true,
        cacheMs: Int = 0,
        silencio: Boolean = false
    ) {
        abrirInterno(url, hw, desentrelazado, referer, agente, peineAuto, cacheMs, silencio, reintento = false)
    }

    /**
     * Records the arguments and resets the per-open watchdog state on the calling thread, then
     * queues the media build; with no engine yet, the queued task returns quietly but the recorded
     * state stays.
     */
    private fun abrirInterno(
        url: String, hw: String, desentrelazado: String,
        referer: String, agente: String, peineAuto: Boolean,
        cacheMs: Int, silencio: Boolean, reintento: Boolean
    ) {
        urlActual = url
        hwActual = hw
        deintActual = desentrelazado
        refererActual = referer
        agenteActual = agente
        peineAutoActual = peineAuto
        cacheActual = cacheMs
        silencioActual = silencio
        estabaTocando = true

        ultimoVout = -1
        sinVideoDesde = 0L
        ultimoTiempo = -1L
        tamanoPendiente = true
        intentosTamano = 0
        // On the step-2 retry, escalonSinVideo stays at 2 so the reopen happens only once, and the
        // chosen audio track is kept.
        if (!reintento) {
            pistaPreferida = -1
            escalonSinVideo = 0
        }
        arrancarVigilanteAudio()

        hilo.execute {
            val libVLC = vlc ?: return@execute
            val mp = player ?: return@execute
            try {
                val media = Media(libVLC, Uri.parse(url))
                // "no" turns decoding off, "forzado" enables and forces it, and any other value
                // enables it without forcing.
                media.setHWDecoderEnabled(hw != "no", hw == "forzado")
                for (op in OPCIONES_MEDIA) {
                    // With cacheMs = 3000, both default caching options are skipped and 3000 is
                    // added below instead.
                    if (cacheMs > 0 && (op.startsWith(":network-caching=") || op.startsWith(":live-caching="))) continue
                    media.addOption(op)
                }
                if (cacheMs > 0) {
                    media.addOption(":network-caching=" + cacheMs)
                    media.addOption(":live-caching=" + cacheMs)
                }
                if (referer.isNotBlank()) media.addOption(":http-referrer=" + referer)
                if (agente.isNotBlank()) media.addOption(":http-user-agent=" + agente)
                if (desentrelazado.isNotBlank()) {
                    // Deinterlacing is set only when a mode name is given: -1 with peineAuto, 1
                    // otherwise.
                    media.addOption(if (peineAuto) ":deinterlace=-1" else ":deinterlace=1")
                    media.addOption(":deinterlace-mode=" + desentrelazado)
                }
                if (silencio) media.addOption(":no-audio")
                mp.media = media
                // Only this code's own reference is dropped here; the player has already taken the
                // media.
                media.release()
                mp.play()
            } catch (t: Throwable) {
                // Errors are cut to 80 characters.
                avisar("4· falló: " + (t.message ?: t.toString()).take(80))
            }
        }
    }

    @Volatile private var vigilandoAudio = false
    private const val LATIDO_AUDIO_MS = 3000L

    /**
     * Runs on main, queues the three checks on the worker in a fixed order, and re-posts itself
     * every LATIDO_AUDIO_MS while the flag stays set.
     */
    private val tareaAudio = object : Runnable {
        override fun run() {
            if (!vigilandoAudio) return
            hilo.execute {
                revisarAudio()
                revisarVideo()
                leerTamano()
            }
            principal.postDelayed(this, LATIDO_AUDIO_MS)
        }
    }

    private fun arrancarVigilanteAudio() {
        // Keeps repeated opens from stacking extra tick chains.
        if (vigilandoAudio) return
        vigilandoAudio = true
        principal.removeCallbacks(tareaAudio)
        principal.postDelayed(tareaAudio, LATIDO_AUDIO_MS)
    }

    private fun pararVigilanteAudio() {
        vigilandoAudio = false
        principal.removeCallbacks(tareaAudio)
    }

    /**
     * While playing with audio tracks present, a selected track is remembered as preferred if none
     * is known. If the selection is -1, the preferred id is picked, or else the first id ≥ 0. With
     * preferred 2 and ids [-1, 1, 2], it picks 2; if 2 is gone, it picks 1.
     */
    private fun revisarAudio() {
        if (silencioActual) return
        val mp = player ?: return
        try {
            if (!mp.isPlaying) return
            val pistas = mp.audioTracksCount
            if (pistas <= 0) return

            val actual = mp.audioTrack
            if (actual != -1) {
                if (pistaPreferida == -1) pistaPreferida = actual
                return
            }

            val lista = mp.audioTracks ?: return
            val objetivo = lista.firstOrNull {
                it.id == pistaPreferida && it.id >= 0
            } ?: lista.firstOrNull { it.id >= 0 } ?: return

            val ok = mp.setAudioTrack(objetivo.id)
            avisar(
                "♪ audio caído · restauro pista " + objetivo.id +
                (if (ok) " ✓" else " ✗")
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * The no-video clock runs only while playing with video tracks, no vout, and time advancing
     * between ticks; any other state resets it or leaves it unchanged.
     */
    private fun revisarVideo() {
        val mp = player ?: return
        try {
            if (!mp.isPlaying) { sinVideoDesde = 0L; return }
            if (mp.videoTracksCount <= 0) { sinVideoDesde = 0L; return }
            if (ultimoVout > 0) { sinVideoDesde = 0L; return }

            // ¿El tiempo corre? Si se para, no es lo que tratamos aquí.
            val t = mp.time
            // Needs two samples, so the first tick after an open only records the time.
            val corre = ultimoTiempo >= 0 && t > ultimoTiempo
            ultimoTiempo = t
            if (!corre) return

            val ahora = System.currentTimeMillis()
            // The first qualifying tick only starts the clock.
            if (sinVideoDesde == 0L) { sinVideoDesde = ahora; return }
            val espera = ahora - sinVideoDesde

            if (escalonSinVideo == 0 && espera >= SIN_VIDEO_ESCALON_1_MS) {
                // 1 · Reengancho la superficie del dueño.
                escalonSinVideo = 1
                // Restarting the clock makes step 2 wait its full interval from step 1.
                sinVideoDesde = ahora
                avisar("sin video · 1: reengancho la superficie")
                reenganche?.let { enPrincipal { it() } }
            } else if (escalonSinVideo == 1 && espera >= SIN_VIDEO_ESCALON_2_MS) {
                // 2 · Sigue sin video: reabro el canal una vez, por software.
                escalonSinVideo = 2
                val url = urlActual ?: return
                avisar("sin video · 2: reabro el canal una vez, por software")
                // Runs on the worker thread, because revisarVideo is called from there.
                try { mp.stop(); mp.media = null } catch (_: Throwable) {}
                reenganche?.let { principal.post { it() } }
                // Reopens with hardware decoding off ("no"), keeping the other recorded settings.
                abrirInterno(url, "no", deintActual, refererActual, agenteActual,
                    peineAutoActual, cacheActual, silencioActual, reintento = true)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Called after each Vout event and on every tick, it reports "v:WxH:num/den" once per open,
     * for example "v:1920x1080:1/1". It gives up after TAMANO_INTENTOS_MAX reads without a size,
     * or on any exception.
     */
    private fun leerTamano() {
        if (!tamanoPendiente) return
        val mp = player ?: return
        try {
            if (ultimoVout <= 0) return
            val v = mp.currentVideoTrack
            if (v != null && v.width > 0 && v.height > 0) {
                tamanoPendiente = false
                avisar("v:" + v.width + "x" + v.height + ":" + v.sarNum + "/" + v.sarDen)
            } else {
                intentosTamano++
                if (intentosTamano >= TAMANO_INTENTOS_MAX) tamanoPendiente = false
            }
        } catch (_: Throwable) {
            tamanoPendiente = false
        }
    }

    /**
     * Blocks the caller up to 2 seconds waiting for the worker; a timeout, an error or a missing
     * player all return the empty result, and track ids below 0 are left out.
     */
    fun pistas(): Map<String, Any> {
        val vacio = mapOf<String, Any>(
            "audio" to emptyList<Map<String, Any>>(),
            "subtitulos" to emptyList<Map<String, Any>>(),
            "audioActual" to -1,
            "subtituloActual" to -1
        )
        return try {
            hilo.submit(Callable {
                val mp = player ?: return@Callable vacio
                val audio = (mp.audioTracks ?: emptyArray())
                    .filter { it.id >= 0 }
                    .map { mapOf<String, Any>("id" to it.id, "nombre" to (it.name ?: "")) }
                val subs = (mp.spuTracks ?: emptyArray())
                    .filter { it.id >= 0 }
                    .map { mapOf<String, Any>("id" to it.id, "nombre" to (it.name ?: "")) }
                mapOf<String, Any>(
                    "audio" to audio,
                    "subtitulos" to subs,
                    "audioActual" to mp.audioTrack,
                    "subtituloActual" to mp.spuTrack
                )
            }).get(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
            vacio
        }
    }

    fun elegirAudio(id: Int) { hilo.execute {
        try {
            val mp = player ?: return@execute
            // Only a selection the player accepts becomes the preferred track.
            if (mp.setAudioTrack(id)) {
                // Se recuerda para que el vigilante de audio restaure esta pista.
                pistaPreferida = id
            }
        } catch (_: Throwable) {} } }

    /**
     * Unlike audio, the subtitle choice is not remembered.
     */
    fun elegirSubtitulo(id: Int) { hilo.execute { try { player?.setSpuTrack(id) } catch (_: Throwable) {} } }

    /**
     * Zero or negative rates become 1.
     */
    fun velocidad(v: Float) { hilo.execute { try { player?.setRate(if (v > 0f) v else 1f) } catch (_: Throwable) {} } }

    /**
     * Clears estabaTocando so aFrente won't reopen, but keeps the engine alive.
     */
    fun detener() {
        estabaTocando = false
        pararVigilanteAudio()
        pararEnHilo()
    }

    fun saltarA(ms: Long) {
        hilo.execute {
            try {
                val mp = player ?: return@execute
                if (!mp.isSeekable) {
                    avisar("no se puede saltar")
                    return@execute
                }
                // Negative positions are clamped to 0.
                mp.setTime(if (ms < 0) 0L else ms)
            } catch (_: Throwable) {}
        }
    }

    fun pausar(pausa: Boolean) {
        hilo.execute {
            try {
                val mp = player ?: return@execute
                if (pausa) mp.pause() else mp.play()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Reads the length on the calling thread instead of the worker; returns -1 with no player or
     * on error.
     */
    fun duracion(): Long {
        return try {
            player?.length ?: -1L
        } catch (_: Throwable) { -1L }
    }

    private fun pararEnHilo() {
        hilo.execute {
            try {
                player?.stop()
                player?.media = null
            } catch (_: Throwable) {}
        }
    }

    /**
     * Stops playback but keeps estabaTocando and the recorded arguments, so aFrente can reopen the
     * same stream.
     */
    fun aFondo() {
        pararVigilanteAudio()
        pararEnHilo()
    }

    /**
     * Replays the last open as a fresh abrir, so the preferred audio track and the escalation are
     * reset.
     */
    fun aFrente() {
        val url = urlActual
        if (estabaTocando && url != null) {
            abrir(url, hwActual, deintActual, refererActual, agenteActual,
                peineAutoActual, cacheActual, silencioActual)
        }
    }

    /**
     * Drops every reference on main first, so later calls see no player. It detaches the views
     * there too, then releases the player and LibVLC on the worker after any queued work.
     */
    fun liberar() {
        enPrincipal {
            pararVigilanteAudio()
            pistaPreferida = -1
            val mp = player
            val libre = vlc
            player = null
            vlc = null
            opcionesVivas = null
            escucha = null
            duenio = null
            reenganche = null
            estabaTocando = false
            urlActual = null
            silencioActual = false
            tamanoPendiente = false

            try { if (mp != null && mp.vlcVout.areViewsAttached()) mp.detachViews() } catch (_: Throwable) {}

            hilo.execute {
                try {
                    mp?.setEventListener(null)
                    mp?.stop()
                    mp?.media = null
                    mp?.release()
                    libre?.release()
                } catch (_: Throwable) {}
            }
        }
    }
}
