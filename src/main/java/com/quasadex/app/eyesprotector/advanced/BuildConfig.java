package com.quasadex.app.eyesprotector.advanced;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
