// Sustituto (stand-in) de libVLC para correr sin Android: solo guarda las opciones con que se creó.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibVLC {
    /** Las opciones con que se creó, en el mismo orden (copia que no se puede cambiar). */
    public final List<String> opciones;

    public LibVLC(Context contexto, ArrayList<String> opciones) {
        this.opciones = Collections.unmodifiableList(
                opciones == null ? new ArrayList<>() : new ArrayList<>(opciones));
    }

    /** No hay nada nativo que soltar. */
    public void release() {
    }

    public static String version() {
        return "3.6.0 (sustituto de stubs/libvlc)";
    }
}
