package com.tormelin.moboshort.login.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
