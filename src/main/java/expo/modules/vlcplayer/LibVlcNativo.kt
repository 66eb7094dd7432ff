package expo.modules.vlcplayer

import org.videolan.libvlc.LibVLC

/** La parte nativa de libVLC. */
object LibVlcNativo {
  /** La versión que reporta libVLC. */
  fun versionNativa(): String = LibVLC.version()
}
