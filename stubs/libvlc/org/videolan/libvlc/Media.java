// Sustituto (stand-in) de libVLC para correr sin Android: un medio es su URI y las opciones pedidas.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Media {
    public final Uri uri;
    /** Opciones en el orden en que se agregaron. */
    public final List<String> opciones = new CopyOnWriteArrayList<>();
    public volatile boolean hw;
    public volatile boolean hwForzado;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hw = enabled;
        hwForzado = force;
    }

    public void addOption(String opcion) {
        opciones.add(opcion);
    }

    /** Suelta la referencia del que llama; el reproductor que lo recibió lo sigue usando. */
    public void release() {
    }

    public static class VideoTrack {
        public int width, height, sarNum, sarDen;
    }
}
