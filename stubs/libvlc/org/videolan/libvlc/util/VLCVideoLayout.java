// Sustituto (stand-in) de libVLC para correr sin Android: el lienzo es un FrameLayout vacío.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context contexto) {
        super(contexto);
    }
}
