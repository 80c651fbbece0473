// ATG platform stand-in: the Dynamo request of the current thread and of a servlet request.
package atg.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletUtil {
  private static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest = new ThreadLocal<DynamoHttpServletRequest>();

  public static DynamoHttpServletRequest getCurrentRequest() {
    return sCurrentRequest.get();
  }

  public static void setCurrentRequest(DynamoHttpServletRequest pRequest) {
    sCurrentRequest.set(pRequest);
  }

  /**
   * The request's attribute atg.servlet.request, else a new Dynamo request stored there and made current.
   */
  public static DynamoHttpServletRequest getDynamoRequest(ServletContext pContext, ServletRequest pRequest,
      ServletResponse pResponse) {
    Object request = pRequest.getAttribute("atg.servlet.request");
    if (request instanceof DynamoHttpServletRequest) {
      return (DynamoHttpServletRequest) request;
    }
    DynamoHttpServletRequest dynamoRequest = new DynamoHttpServletRequest();
    pRequest.setAttribute("atg.servlet.request", dynamoRequest);
    setCurrentRequest(dynamoRequest);
    return dynamoRequest;
  }
}
