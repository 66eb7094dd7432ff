package expo.modules.cajasistema

import android.view.KeyEvent

/**
 * El oído de los botones del control para quien lo quiera. Solo avisa
 * de las teclas en VIGILADAS, y solo mientras haya un escucha.
 */
object TeclasCaja {
    // El escucha vigente (puede ser null) y quién lo puso, para que al
    // soltarlo nadie se lleve el de otro.
    @Volatile private var oyente: ((codigo: Int, accion: String, repeticion: Int) -> Unit)? = null
    @Volatile private var dueno: Any? = null

    /** Códigos de tecla que se avisan al escucha. */
    val VIGILADAS: Set<Int> = setOf(
        KeyEvent.KEYCODE_LAST_CHANNEL,
        KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
        KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
        KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_OUT,
        KeyEvent.KEYCODE_LANGUAGE_SWITCH,
        KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
        KeyEvent.KEYCODE_MEDIA_TOP_MENU,
        KeyEvent.KEYCODE_TV_NUMBER_ENTRY,
        KeyEvent.KEYCODE_TV_AUDIO_DESCRIPTION,
        KeyEvent.KEYCODE_TV_ZOOM_MODE,
        KeyEvent.KEYCODE_TV_CONTENTS_MENU,
        KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU,
        KeyEvent.KEYCODE_TV_TIMER_PROGRAMMING,
        KeyEvent.KEYCODE_HELP,
        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
        KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD,
    )

    /** Vigilar mientras `quien` tenga abierto el escucha. */
    fun escuchar(quien: Any, f: (codigo: Int, accion: String, repeticion: Int) -> Unit) {
        // A new call replaces both the previous listener and its owner. The earlier owner's later
        // soltar then does nothing.
        dueno = quien
        oyente = f
    }

    /** Soltarlo — solo si `quien` sigue al mando (no uno de atrás). */
    fun soltar(quien: Any) {
        // Identity comparison, so an equal but distinct object cannot release someone else's
        // listener.
        if (dueno === quien) {
            dueno = null
            oyente = null
        }
    }

    /** Avisa al escucha de una tecla vigilada. Sin escucha, no molesta. */
    @JvmStatic
    fun avisar(evento: KeyEvent?) {
        try {
            // The listener is read once into a local, so a concurrent soltar can't clear it
            // between the null check and the call.
            val f = oyente ?: return
            evento ?: return
            if (evento.keyCode !in VIGILADAS) return
            val accion = when (evento.action) {
                KeyEvent.ACTION_DOWN -> "abajo"
                KeyEvent.ACTION_UP -> "arriba"
                else -> return // MULTIPLE no aplica aquí
            }
            // repeatCount is 0 on the first press and grows while the key is held.
            f(evento.keyCode, accion, evento.repeatCount)
        } catch (_: Throwable) {
            // Nunca tumbar la entrega del evento por nuestro oído.
        }
    }
}
