package jp.co.jaltetec.cadpacview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
