package expo.modules.vlcplayer

internal val VlcPlayerModuleDefinition2Killer =
  Runnable {
    // Ends this app's own process at once; nothing after it runs.
    android.os.Process.killProcess(android.os.Process.myPid())
  }
