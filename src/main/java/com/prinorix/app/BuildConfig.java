package com.prinorix.app;

public class BuildConfig {

    public static boolean IS_DEBUG=true;

}
