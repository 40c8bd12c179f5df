package com.example.govori;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.talkandlearn.messenger";
  public static final String BUILD_TYPE = "storeRelease";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 2204;
  public static final String VERSION_NAME = "0.2204";
  public static final String APPMETRICA_API_KEY = ""; // no key in this build: analytics stay off
  public static final String ENVIRONMENT = "prod";
  public static final String SYNC_SERVER_BASE_URL = "http://127.0.0.1:8000/";
  public static final String SYNC_SERVER_HOST = "127.0.0.1:8000";
  public static final boolean SELF_UPDATE_SUPPORTED = false;
  public static final String UPDATE_CHANNEL = "prod";
}
