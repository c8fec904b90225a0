package com.tormelin.moboshort.report.firebase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
