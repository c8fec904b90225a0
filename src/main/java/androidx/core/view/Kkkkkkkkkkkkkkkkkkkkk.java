package androidx.core.view;

public final class Kkkkkkkkkkkkkkkkkkkkk {
    /**
     * Takes no arguments and does nothing, so calling it never has an effect.
     */
    public static void Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
    }
}
