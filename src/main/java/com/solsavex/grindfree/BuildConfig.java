package com.solsavex.grindfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
