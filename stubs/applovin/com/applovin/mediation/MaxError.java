/*
 * Part of the AppLovin MAX stand-in (com.applovin). MAX is an ad service that cannot be had here;
 * this plain stand-in lets the project's code run (see MaxRewardedAd for what it does).
 * Why a load or a show failed. The stand-in's codes: NO_FILL, NOT_READY.
 */
package com.applovin.mediation;

public final class MaxError {
    public static final int NO_FILL = 204;
    public static final int NOT_READY = -1;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
