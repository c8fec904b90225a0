/*
 * Holds an install referrer value with its timestamp and an isCT flag, and turns them into a JSON
 * string.
 */
package com.tormelin.moboshort.deeplink.metainstallreferrer;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class MetaInstallReferrerDetail {

    public  long actualTimestamp;
    public String installReferrer;
    public int isCT = 0;

    public MetaInstallReferrerDetail(String installReferrer,long actualTimestamp,int isCT) {
        this.installReferrer = installReferrer;
        this.actualTimestamp = actualTimestamp;
        this.isCT = isCT;
    }


    public String toJsonStr() {
        // Keys are referrerUrl, actualTimestamp and isCT; a null installReferrer leaves the
        // referrerUrl key out, because JSONObject.put removes a key when given null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("referrerUrl", installReferrer);
            jsonObject.put("actualTimestamp", actualTimestamp);
            jsonObject.put("isCT", isCT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString() == null ? "" : jsonObject.toString();
    }
}
