package androidx.privacysandbox.ads.adservices.topics;

public final class Wwwwwwwwwwwwwwwwwwwwwwwwwwwww_2 {
    /**
     * A fresh builder is returned on every call, and none is cached.
     */
    public static android.adservices.topics.GetTopicsRequest.Builder Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() {
        return new android.adservices.topics.GetTopicsRequest.Builder();
    }
}
