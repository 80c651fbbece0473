// ATG platform stand-in: the servlet that starts the global Nucleus on the modules' config folders.
package atg.nucleus.servlet;

import atg.applauncher.AppLauncher;
import atg.nucleus.ConfigurationFileSystems;
import atg.nucleus.DynamoEnv;
import atg.nucleus.Nucleus;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class NucleusServlet extends HttpServlet {

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    DynamoEnv.init(pConfig);
    String[] modules = pConfig.getInitParameter("atg.dynamo.modules").trim().split("[,\\s]+");
    File root = new File(pConfig.getInitParameter("atg.dynamo.root"));
    try {
      String[] configPath = AppLauncher.getReversedFileListAttributeValues(root, modules, "ATG-Config-Path");
      new Nucleus(new ConfigurationFileSystems(configPath, true));
      System.err.println("[Nucleus] started on config path " + Arrays.toString(configPath));
    } catch (IOException e) {
      throw new ServletException("Cannot read the modules " + Arrays.toString(modules), e);
    }
  }
}
