package com.tormelin.moboshort.report.facebook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
