package com.prinorix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dmr.asiancrush.tv";
  public static final String BUILD_TYPE = "dmr";
  public static final String FLAVOR = "asiancrushTv";
  public static final int VERSION_CODE = 13518;
  public static final String VERSION_NAME = "13.500";
  public static final String FLAVOR_apptype = "asiancrush";
  public static final String FLAVOR_structure = "tv";
  public static final String APP_STRUCTURE = "APP_STRUCTURE_TV";
}
