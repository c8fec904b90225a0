package com.tormelin.moboshort.report.appsflyer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
