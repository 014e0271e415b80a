package pl.galrirex.tuit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.galrirex.tuit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 237;
  public static final String VERSION_NAME = "2.3.7-gp";
}
