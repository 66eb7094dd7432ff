/*
 * A Runnable that kills this app's own process when run.
 */
package expo.modules.vlcplayer

internal val MatarProceso =
  Runnable {
    android.os.Process.killProcess(android.os.Process.myPid())
  }
