package com.oppo.activation;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
