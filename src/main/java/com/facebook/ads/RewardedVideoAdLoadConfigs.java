/*
 * Static helpers that forward to a rewarded video load-config builder's withBid and build, each
 * carrying a Benchmark annotation with fail and warn thresholds of 5 and 1.
 */
package com.facebook.ads;

import com.facebook.ads.internal.bench.Benchmark;

public final class RewardedVideoAdLoadConfigs {

    @Benchmark(failAtMillis = 5, warnAtMillis = 1)
    public static Ad.LoadConfigBuilder withBid(
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder, String bid) {
        // Returns whatever the builder returns, so calls can keep chaining on that object.
        return builder.withBid(bid);
    }

    @Benchmark(failAtMillis = 5, warnAtMillis = 1)
    public static Ad.LoadAdConfig build(RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder) {
        return builder.build();
    }
}
