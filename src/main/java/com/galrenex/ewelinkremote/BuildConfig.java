package com.galrenex.ewelinkremote;

/**
 * 自动生成的常量文件。不能手动修改！
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galrenex.ewelinkremote";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "1.1.1";
  public static final String OAK = "YOUR_APP_KEY";
}
