package com.ralvobex.zdcapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvobex.zdcapp";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY"; 
  public static final String UTSVersion = "45413032353733"; 
  public static final String VERSION_NAME = "1.0.3";
  public static final int VERSION_CODE = 112;
}
