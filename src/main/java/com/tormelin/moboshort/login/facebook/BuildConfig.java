package com.tormelin.moboshort.login.facebook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
