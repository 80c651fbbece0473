// ATG platform stand-in: the environment the application was started in.
package atg.nucleus;

import javax.servlet.ServletConfig;

public class DynamoEnv {
  private static ServletConfig sServletConfig;
  private static boolean sStandaloneMode;

  public static void init(ServletConfig pServletConfig) {
    sServletConfig = pServletConfig;
    sStandaloneMode = Boolean.parseBoolean(pServletConfig.getInitParameter("atg.dynamo.standalone"));
  }

  public static ServletConfig getServletConfig() {
    return sServletConfig;
  }

  public static boolean getStandaloneMode() {
    return sStandaloneMode;
  }

  public static String toReadableString() {
    return "servlet " + (sServletConfig == null ? null : sServletConfig.getServletName()) + ", standalone " + sStandaloneMode;
  }
}
