package net.drametix.mcx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.drametix.mcx";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4111;
  public static final String VERSION_NAME = "0.4.111";
  public static final String BUILD_STAMP = "20261106-2027";
  public static final String VERSION_DISPLAY = "v" + VERSION_NAME;
}
