package cipher;

/**
 * The string hider that RMApplication calls for its asset name, key and log texts. The hidden
 * strings are not part of this project: it decodes nothing and returns the text it is given.
 */
public final class StringCipher {

    private StringCipher() {
    }

    public static String decrypt(String text, String key) {
        return text;
    }
}
