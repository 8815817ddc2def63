package com.ixsafen.android.sdk.capture;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixsafen.android.sdk.capture";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final boolean UI_TEST = false;
  public static final String SDK_SOURCE = "ixsafen-android-sdk";
  public static final String SDK_VERSION = "4.2.0";
  public static final String SEGMENT_TOKEN = "YOUR_RELEASE_SEGMENT_TOKEN";
  public static final String SEGMENT_PROXY_URL = "http://192.168.80.110:8080";
}
