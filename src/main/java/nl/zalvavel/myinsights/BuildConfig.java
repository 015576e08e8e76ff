package nl.zalvavel.myinsights;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ipsos.applife";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ipsos";
  public static final int VERSION_CODE = 2449;
  public static final String VERSION_NAME = "1.6.11";
}
