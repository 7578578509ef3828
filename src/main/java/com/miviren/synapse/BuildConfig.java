package com.miviren.synapse;

/**
 * Build variant and configuration constants.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.miviren.synapse";

  /**
   * The Gradle build type.
   */
  public static final String BUILD_TYPE = "debug";

  /**
   * Whether the current build variant is a debug build variant.
   */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String GEMINI_API_KEY = "your_api_key_here";

  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
