package com.lanvino.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvino.common";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final String FLAVOR = "branded";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String MODULE_NAME = "common";
  public static final int SVN_VERSION = 114566;
  public static final String SVN_BRANCH = "brace_ce";
}
