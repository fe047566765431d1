package com.cyvitro.girlsecret;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
