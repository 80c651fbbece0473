// ATG platform stand-in: the pipeline servlet that refuses a request for a host name it does not know.
package atg.servlet.pipeline;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SecurityServlet {
  protected boolean isValidHostName(String pHostName) {
    return "localhost".equals(pHostName);
  }

  public void service(ServletRequest pRequest, ServletResponse pResponse) throws ServletException {
    if (!isValidHostName(pRequest.getServerName())) {
      throw new ServletException("Invalid host name " + pRequest.getServerName());
    }
  }
}
