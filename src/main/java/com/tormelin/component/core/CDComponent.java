package com.tormelin.component.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Process-wide holder of the device, app and user identity that request headers and analytics
 * send. The app fills it once with {@link #init}; the account and language code keep the user
 * and language parts current.
 */
public final class CDComponent {

    private static volatile CDComponent instance;

    public static CDComponent getInstance() {
        if (instance == null) {
            synchronized (CDComponent.class) {
                if (instance == null) {
                    instance = new CDComponent();
                }
            }
        }
        return instance;
    }

    private Context appContext;
    private Context resourceContext;

    private String appId = "";
    private String channel = "";
    private String productId = "";
    private String productX = "";
    private String appKey = "";
    private int serverProtocolVersion;
    private String appVersion = "";
    private String androidId = "";
    private String guid = "";
    private final String coreVersion = "2";
    // mt 4 stands for the Android client
    private final String mt = "4";
    private String sendId = "";

    private volatile int langId;
    private volatile String userId = "";
    private volatile String sid = "";
    private volatile String googleAdId = "";
    private volatile String userAccountName = "";
    private volatile String userNickname = "";
    private volatile String userHeadUrl = "";

    private CDComponent() {
    }

    /**
     * Takes the app's configuration and reads the device values (android id, app version) once.
     */
    @SuppressLint("HardwareIds")
    public void init(Context context, String appId, String channel, String productId, String productX,
                     String appKey, int serverProtocolVersion) {
        appContext = context.getApplicationContext();
        this.appId = appId;
        this.channel = channel;
        this.productId = productId;
        this.productX = productX;
        this.appKey = appKey;
        this.serverProtocolVersion = serverProtocolVersion;
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = id == null ? "" : id;
        // One stable id per device, derived from the android id
        guid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersion = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            appVersion = "";
        }
    }

    /**
     * The application context given to {@link #init}.
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * The context whose resources follow the chosen app language.
     */
    public void setResourceContext(Context context) {
        resourceContext = context;
    }

    private DisplayMetrics displayMetrics() {
        Context context = resourceContext != null ? resourceContext : appContext;
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return displayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public String getMt() {
        return mt;
    }

    public String getProductX() {
        return productX;
    }

    public String getAppId() {
        return appId;
    }

    public String getProductId() {
        return productId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getGuid() {
        return guid;
    }

    public String getSendId() {
        return sendId;
    }

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUserAccountName(String userAccountName) {
        this.userAccountName = userAccountName;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getUserHeadUrl() {
        return userHeadUrl;
    }

    public void setUserHeadUrl(String userHeadUrl) {
        this.userHeadUrl = userHeadUrl;
    }

    public String getGoogleAdId() {
        return googleAdId;
    }

    public void setGoogleAdId(String googleAdId) {
        this.googleAdId = googleAdId;
    }

    /**
     * Asks Google Play services for the advertising id and keeps it. Blocks, so it must run off
     * the main thread; without Play services, or with ad tracking limited, it gives "".
     */
    public String requestGoogleAdId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            String id = info.isLimitAdTrackingEnabled() || info.getId() == null ? "" : info.getId();
            if (!id.isEmpty()) {
                googleAdId = id;
            }
            return id;
        } catch (Exception e) {
            return "";
        }
    }
}
