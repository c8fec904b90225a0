/*
 * Holds one Google Play install referrer and turns it into a JSON string for the server. The full
 * constructor fills every field. The two-argument constructor sets only referrerUrl and source,
 * which leaves the other fields at their defaults. toJsonStr writes all eight fields under keys
 * that match the field names.
 */
package com.tormelin.moboshort.deeplink.googleplayinstallreferrer;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Play install referrer as the server decrypts it; source tells whether it came from
 * the Play Store API or the legacy install broadcast (which carries only the referrer).
 */
@Keep
public class GooglePlayInstallReferrerDetail {

    public String referrerUrl;
    public long referrerClickTs;
    public long installBeginTs;
    public long referrerClickServerTs;
    public long installBeginServerTs;
    /**
     * Only this field has an initializer, so the two-argument constructor leaves it at "" rather
     * than null.
     */
    public String installVersion = "";
    public boolean googlePlayInstant;
    public String source;

    public GooglePlayInstallReferrerDetail(String referrerUrl, long referrerClickTs, long installBeginTs,
                                           long referrerClickServerTs, long installBeginServerTs,
                                           String installVersion, boolean googlePlayInstant, String source) {
        this.referrerUrl = referrerUrl;
        this.referrerClickTs = referrerClickTs;
        this.installBeginTs = installBeginTs;
        this.referrerClickServerTs = referrerClickServerTs;
        this.installBeginServerTs = installBeginServerTs;
        this.installVersion = installVersion;
        this.googlePlayInstant = googlePlayInstant;
        this.source = source;
    }

    /**
     * After this constructor the four timestamps stay 0 and googlePlayInstant stays false, and
     * toJsonStr still writes them with those values.
     */
    public GooglePlayInstallReferrerDetail(String referrerUrl, String source) {
        this.referrerUrl = referrerUrl;
        this.source = source;
    }

    public String toJsonStr() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json removes a key when its value is null, so a null referrerUrl or source is
            // left out of the string rather than written as null.
            jsonObject.put("referrerUrl", referrerUrl);
            jsonObject.put("referrerClickTs", referrerClickTs);
            jsonObject.put("installBeginTs", installBeginTs);
            jsonObject.put("referrerClickServerTs", referrerClickServerTs);
            jsonObject.put("installBeginServerTs", installBeginServerTs);
            jsonObject.put("installVersion", installVersion);
            jsonObject.put("googlePlayInstant", googlePlayInstant);
            jsonObject.put("source", source);
        } catch (JSONException e) {
            // On failure the string still holds whatever keys were put before the exception.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
