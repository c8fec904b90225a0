/*
 * Stand-in for AppLovin MAX's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd). MAX is an
 * ad service that cannot be had here; this plain stand-in lets the project's code run, with only
 * the members MaxChannel calls (and loadAd). It plays a placeholder ad and calls its listener as
 * the SDK would, on the main thread and by the main looper's clock:
 * - loadAd: after AppLovinStandIn.loadMillis, onAdLoaded (isReady turns true) with a MaxAd that
 *   carries AppLovinStandIn's revenue values, or onAdLoadFailed (NO_FILL) when fill is off.
 * - showAd: a full-window placeholder over the activity ("Ad", and a "Close" button);
 *   onAdDisplayed; after AppLovinStandIn.watchMillis, onUserRewarded, then it closes with
 *   onAdHidden. A click on "Close" before then closes it with onAdHidden and no reward; a click on
 *   the ad reports onAdClicked. Showing an ad that is not ready reports onAdDisplayFailed
 *   (NOT_READY). Each load is shown once.
 * - destroy: drops the instance; getInstance then gives a new one for that ad unit.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

public final class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAd loadedAd;
    private boolean loading;
    private boolean destroyed;
    private FrameLayout placeholder;
    private Runnable finishShow;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        synchronized (instances) {
            MaxRewardedAd ad = instances.get(adUnitId);
            if (ad == null) {
                ad = new MaxRewardedAd(adUnitId);
                instances.put(adUnitId, ad);
            }
            return ad;
        }
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return loadedAd != null && !destroyed;
    }

    public void loadAd() {
        if (destroyed || loading || loadedAd != null) {
            return;
        }
        loading = true;
        main.postDelayed(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            if (!AppLovinStandIn.fill) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No fill"));
                }
                return;
            }
            loadedAd = new MaxAd(adUnitId, AppLovinStandIn.networkName, AppLovinStandIn.dspName,
                    AppLovinStandIn.revenue, AppLovinStandIn.revenuePrecision);
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
        }, AppLovinStandIn.loadMillis);
    }

    public void showAd(Activity activity) {
        final MaxAd ad = loadedAd;
        if (ad == null || destroyed || placeholder != null) {
            MaxAd failed = ad != null ? ad : new MaxAd(adUnitId, AppLovinStandIn.networkName, AppLovinStandIn.dspName, 0.0,
                    AppLovinStandIn.revenuePrecision);
            main.post(() -> {
                if (listener != null) {
                    listener.onAdDisplayFailed(failed, new MaxError(MaxError.NOT_READY, "Ad not ready"));
                }
            });
            return;
        }
        loadedAd = null;
        placeholder = placeholder(activity, ad);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(placeholder,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.post(() -> {
            if (listener != null && placeholder != null) {
                listener.onAdDisplayed(ad);
            }
        });
        finishShow = () -> {
            if (listener != null) {
                listener.onUserRewarded(ad, new MaxReward());
            }
            hide(ad);
        };
        main.postDelayed(finishShow, AppLovinStandIn.watchMillis);
    }

    private FrameLayout placeholder(Activity activity, MaxAd ad) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.parseColor("#263238"));
        frame.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(ad);
            }
        });
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextSize(32f);
        label.setTextColor(Color.WHITE);
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(activity);
        close.setText("Close");
        close.setTag(AppLovinStandIn.CLOSE_BUTTON_TAG);
        close.setTextSize(16f);
        close.setTextColor(Color.BLACK);
        close.setBackgroundColor(Color.parseColor("#B0BEC5"));
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        close.setPadding(pad, pad / 2, pad, pad / 2);
        close.setOnClickListener(v -> {
            main.removeCallbacks(finishShow);
            hide(ad);
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        closeParams.setMargins(pad, pad * 3, pad, pad);
        frame.addView(close, closeParams);
        return frame;
    }

    private void hide(MaxAd ad) {
        removePlaceholder();
        if (listener != null) {
            listener.onAdHidden(ad);
        }
    }

    private void removePlaceholder() {
        finishShow = null;
        if (placeholder != null && placeholder.getParent() instanceof ViewGroup) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
        placeholder = null;
    }

    public void destroy() {
        destroyed = true;
        if (finishShow != null) {
            main.removeCallbacks(finishShow);
        }
        removePlaceholder();
        loadedAd = null;
        synchronized (instances) {
            if (instances.get(adUnitId) == this) {
                instances.remove(adUnitId);
            }
        }
    }
}
