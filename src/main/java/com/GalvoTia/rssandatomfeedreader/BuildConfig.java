package com.GalvoTia.rssandatomfeedreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.GalvoTia.rssandatomfeedreader";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.4";
  public static final int VERSION_CODE = 14;
  public static final long CREATIONTIMESTAMP = 1694810309452L;
}
