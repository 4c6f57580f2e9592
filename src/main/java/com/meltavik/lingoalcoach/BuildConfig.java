package com.meltavik.lingoalcoach;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meltavik.lingoal.sprakkraft";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sprakkraft";
  public static final int VERSION_CODE = 431;
  public static final String VERSION_NAME = "4.5.431";
}
