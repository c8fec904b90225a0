/*
 * Returns a new platform GetTopicsRequest.Builder with default settings on each call, for topics
 * requests.
 */
package androidx.privacysandbox.ads.adservices.topics;

public final class GetTopicsRequestBuilderFactory {
    public static android.adservices.topics.GetTopicsRequest.Builder create() {
        return new android.adservices.topics.GetTopicsRequest.Builder();
    }
}
