/** Values that the build's flags target sets. */
public final class Config {
  public static final boolean DEBUG = true; // @debug@
  public static final String SERVER = "localhost"; // @server@
}
