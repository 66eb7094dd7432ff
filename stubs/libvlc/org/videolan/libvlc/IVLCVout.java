// Sustituto (stand-in) de libVLC para correr sin Android: la salida de video solo sabe si hay vistas atadas.
package org.videolan.libvlc;

public interface IVLCVout {
    boolean areViewsAttached();
}
