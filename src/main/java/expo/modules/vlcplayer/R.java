package expo.modules.vlcplayer;

public final class R {
    private R() {}
}
