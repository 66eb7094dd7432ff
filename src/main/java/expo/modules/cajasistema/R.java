package expo.modules.cajasistema;

public final class R {
    private R() {}
}
