package com.tormelin.moboshort.report.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
