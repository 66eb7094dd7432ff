// Sustituto (stand-in) de libVLC para correr sin Android: abre el URI del medio (file: o http:) en un
// hilo propio, lee pistas, tamaño y duración de una lista HLS (m3u8) y lleva el tiempo con el reloj.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayer {

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 1, Buffering = 2, Playing = 3, Paused = 4, Stopped = 5,
                EndReached = 6, EncounteredError = 7, TimeChanged = 8, LengthChanged = 9, Vout = 10;

        public final int type;
        /** Según el tipo: tiempo (TimeChanged), duración (LengthChanged), salidas (Vout), % (Buffering). */
        private final long valor;

        public Event(int type) { this(type, 0L); }
        public Event(int type, long valor) { this.type = type; this.valor = valor; }

        public float getBuffering() { return valor; }
        public long getLengthChanged() { return valor; }
        public long getTimeChanged() { return valor; }
        public int getVoutCount() { return (int) valor; }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;
        public TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    private static final int TOPE_BYTES = 1 << 20;
    private static final int PARADO = 0, ABRIENDO = 1, REPRODUCIENDO = 2, PAUSADO = 3;

    public final LibVLC libVLC;
    /** Lo último que pasó por attachViews (lienzo null tras detachViews). */
    public volatile VLCVideoLayout lienzo;
    public volatile boolean textura;
    /** Lo último que pasó por setRate; el tiempo corre igual con el reloj. */
    public volatile float velocidad = 1f;

    private volatile EventListener escucha;
    private volatile Media media;
    private volatile String aspecto;
    private volatile ScaleType escala = ScaleType.SURFACE_BEST_FIT;

    // Todo lo que sigue se lee y se cambia con el candado de this.
    private int generacion;
    private boolean liberado;
    private int estado = PARADO;
    private long base;        // ms del medio al momento "desde"
    private long desde;       // System.nanoTime() del último arranque o salto
    private Contenido abierto = Contenido.VACIO;
    private int audioActual = -1, spuActual = -1;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener escucha) { this.escucha = escucha; }

    public Media getMedia() { return media; }

    public synchronized void setMedia(Media media) {
        cortar();
        this.media = media;
    }

    public void play() {
        Media m;
        int gen;
        synchronized (this) {
            if (liberado || estado == ABRIENDO || estado == REPRODUCIENDO) return;
            if (estado == PAUSADO) {
                estado = REPRODUCIENDO;
                desde = System.nanoTime();
                emitir(new Event(Event.Playing));
                return;
            }
            m = media;
            if (m == null) return;
            cortar();
            estado = ABRIENDO;
            gen = generacion;
        }
        // Unlike libVLC, which demuxes the stream natively, this stub reads at most the first 1
        // MiB of the body and only looks for HLS tags. Any non-empty body that is not a playlist
        // still reaches Playing, with no tracks, size or duration.
        Thread hilo = new Thread(() -> abrir(m, gen), "libvlc-sustituto-abrir");
        hilo.setDaemon(true);
        hilo.start();
    }

    public synchronized void pause() {
        if (estado != REPRODUCIENDO) return;
        base = tiempo();
        estado = PAUSADO;
        emitir(new Event(Event.Paused));
    }

    public synchronized void stop() {
        boolean habia = estado != PARADO;
        cortar();
        if (habia) emitir(new Event(Event.Stopped));
    }

    public synchronized void release() {
        cortar();
        liberado = true;
        media = null;
        lienzo = null;
    }

    public synchronized boolean isPlaying() { return estado == REPRODUCIENDO; }
    /**
     * Here a list is seekable only when its playlist ends with #EXT-X-ENDLIST, whereas libVLC
     * takes seekability from the opened input.
     */
    public synchronized boolean isSeekable() { return abierto.largo >= 0; }
    public synchronized long getTime() { return tiempo(); }
    public synchronized long getLength() { return abierto.largo; }

    /** Solo con un medio abierto (reproduciendo o en pausa). */
    public synchronized void setTime(long ms) {
        if (estado != REPRODUCIENDO && estado != PAUSADO) return;
        base = acotar(Math.max(0L, ms));
        desde = System.nanoTime();
    }

    public void setRate(float rate) { velocidad = rate; }

    public synchronized int getAudioTracksCount() { return abierto.audio.size(); }
    public synchronized int getAudioTrack() { return audioActual; }
    public synchronized TrackDescription[] getAudioTracks() { return conDesactivar(abierto.audio); }
    public synchronized TrackDescription[] getSpuTracks() { return conDesactivar(abierto.spu); }
    public synchronized int getSpuTrack() { return spuActual; }

    public synchronized boolean setAudioTrack(int id) {
        if (!existe(abierto.audio, id)) return false;
        audioActual = id;
        return true;
    }

    public synchronized boolean setSpuTrack(int id) {
        if (!existe(abierto.spu, id)) return false;
        spuActual = id;
        return true;
    }

    public synchronized int getVideoTracksCount() { return abierto.ancho > 0 ? 1 : 0; }

    public synchronized Media.VideoTrack getCurrentVideoTrack() {
        if (abierto.ancho <= 0) return null;
        Media.VideoTrack v = new Media.VideoTrack();
        v.width = abierto.ancho;
        v.height = abierto.alto;
        v.sarNum = 1;
        // The sample aspect is fixed at 1:1 here, whereas libVLC reports the stream's own.
        v.sarDen = 1;
        return v;
    }

    public IVLCVout getVLCVout() { return () -> lienzo != null; }

    /**
     * The display manager and the subtitle flag are ignored here. libVLC uses them to set up the
     * video and subtitle surfaces.
     */
    public void attachViews(VLCVideoLayout lienzo, Object displayManager, boolean subtitulos, boolean textura) {
        this.textura = textura;
        this.lienzo = lienzo;
    }

    public void detachViews() { lienzo = null; }

    /**
     * Aspect and scale are only stored here, whereas libVLC applies them to the video output.
     */
    public String getAspectRatio() { return aspecto; }
    public void setAspectRatio(String aspecto) { this.aspecto = aspecto; }
    public ScaleType getVideoScale() { return escala; }
    public void setVideoScale(ScaleType escala) { this.escala = escala; }

    // ---- Por dentro ---------------------------------------------------------------------------

    /** Corta lo que haya en curso: una apertura en vuelo ya no emite nada. Con el candado. */
    private void cortar() {
        generacion++;
        estado = PARADO;
        abierto = Contenido.VACIO;
        audioActual = -1;
        spuActual = -1;
        base = 0;
    }

    private long tiempo() {
        if (estado == PAUSADO) return base;
        if (estado != REPRODUCIENDO) return 0L;
        return acotar(base + (System.nanoTime() - desde) / 1_000_000L);
    }

    private long acotar(long ms) { return abierto.largo > 0 ? Math.min(ms, abierto.largo) : ms; }

    /** Con el candado: así, tras stop()/setMedia()/release() no llega ningún evento viejo. */
    private void emitir(Event e) {
        EventListener l = escucha;
        if (l != null) l.onEvent(e);
    }

    private synchronized boolean emitirSi(int gen, Event e) {
        if (gen != generacion) return false;
        emitir(e);
        return true;
    }

    private void abrir(Media m, int gen) {
        if (!emitirSi(gen, new Event(Event.Opening))) return;
        byte[] cuerpo;
        try {
            cuerpo = leer(m);
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                if (gen != generacion) return;
                estado = PARADO;
                emitir(new Event(Event.EncounteredError));
            }
            return;
        }
        synchronized (this) {
            if (gen != generacion) return;
            if (cuerpo.length == 0) {
                estado = PARADO;
                emitir(new Event(Event.EndReached));
                return;
            }
            abierto = Contenido.de(new String(cuerpo, StandardCharsets.UTF_8));
            audioActual = abierto.audio.isEmpty() ? -1 : abierto.audio.get(0).id;
            spuActual = -1;
            base = 0;
            desde = System.nanoTime();
            estado = REPRODUCIENDO;
            emitir(new Event(Event.Playing));
            if (gen == generacion) emitir(new Event(Event.Vout, 1));
        }
    }

    /** El cuerpo del URI, hasta TOPE_BYTES. file: (o sin esquema) por ruta; http/https por red. */
    private static byte[] leer(Media m) throws IOException {
        Uri uri = m.uri;
        if (uri == null) throw new IOException("sin URI");
        String esquema = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
        // Only file, http and https are read here. libVLC opens many more schemes, such as rtsp or
        // udp, which this stub turns into EncounteredError.
        switch (esquema) {
            case "file":
                try (InputStream in = new FileInputStream(uri.getPath())) { return hastaTope(in); }
            case "http":
            case "https":
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    for (String op : m.opciones) {
                        if (op.startsWith(":http-user-agent=")) c.setRequestProperty("User-Agent", op.substring(17));
                        if (op.startsWith(":http-referrer=")) c.setRequestProperty("Referer", op.substring(15));
                    }
                    int codigo = c.getResponseCode();
                    if (codigo >= 400) throw new IOException("HTTP " + codigo);
                    try (InputStream in = c.getInputStream()) { return hastaTope(in); }
                } finally {
                    c.disconnect();
                }
            default:
                throw new IOException("esquema no soportado por el sustituto: " + esquema);
        }
    }

    private static byte[] hastaTope(InputStream in) throws IOException {
        ByteArrayOutputStream sal = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (sal.size() < TOPE_BYTES && (n = in.read(buf, 0, Math.min(buf.length, TOPE_BYTES - sal.size()))) > 0) {
            sal.write(buf, 0, n);
        }
        return sal.toByteArray();
    }

    private static TrackDescription[] conDesactivar(List<TrackDescription> pistas) {
        if (pistas.isEmpty()) return null;
        TrackDescription[] r = new TrackDescription[pistas.size() + 1];
        r[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < pistas.size(); i++) r[i + 1] = pistas.get(i);
        return r;
    }

    private static boolean existe(List<TrackDescription> pistas, int id) {
        if (id == -1) return true;
        for (TrackDescription t : pistas) if (t.id == id) return true;
        return false;
    }

    /** Lo que se sacó del cuerpo: pistas, tamaño del video y duración (-1 si no se sabe). */
    private static final class Contenido {
        static final Contenido VACIO = new Contenido();
        private static final Pattern ATRIBUTO = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

        final List<TrackDescription> audio = new ArrayList<>();
        final List<TrackDescription> spu = new ArrayList<>();
        int ancho, alto;
        long largo = -1;

        static Contenido de(String texto) {
            Contenido c = new Contenido();
            double segundos = 0;
            boolean fin = false;
            for (String crudo : texto.split("\r?\n")) {
                String linea = crudo.trim();
                if (linea.startsWith("#EXT-X-MEDIA:")) {
                    String tipo = atributo(linea, "TYPE"), nombre = atributo(linea, "NAME");
                    if ("AUDIO".equals(tipo)) c.audio.add(new TrackDescription(c.audio.size(), nombre));
                    else if ("SUBTITLES".equals(tipo)) c.spu.add(new TrackDescription(c.spu.size(), nombre));
                } else if (linea.startsWith("#EXT-X-STREAM-INF:") && c.ancho <= 0) {
                    String res = atributo(linea, "RESOLUTION");
                    String[] wh = res == null ? new String[0] : res.toLowerCase().split("x");
                    try {
                        if (wh.length == 2) { c.ancho = Integer.parseInt(wh[0].trim()); c.alto = Integer.parseInt(wh[1].trim()); }
                    } catch (NumberFormatException e) { c.ancho = 0; c.alto = 0; }
                    if (c.alto <= 0) c.ancho = 0;
                } else if (linea.startsWith("#EXTINF:")) {
                    String s = linea.substring(8);
                    int coma = s.indexOf(',');
                    try { segundos += Double.parseDouble((coma >= 0 ? s.substring(0, coma) : s).trim()); }
                    catch (NumberFormatException ignorado) { }
                } else if (linea.startsWith("#EXT-X-ENDLIST")) {
                    fin = true;
                }
            }
            if (fin) c.largo = Math.round(segundos * 1000);
            return c;
        }

        private static String atributo(String linea, String clave) {
            Matcher m = ATRIBUTO.matcher(linea.substring(linea.indexOf(':') + 1));
            while (m.find()) {
                if (m.group(1).equals(clave)) {
                    String v = m.group(2);
                    return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
            return null;
        }
    }
}
