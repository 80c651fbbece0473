package example;

/**
 * The REST resource class that /example/RestRegistry serves; each public method is an endpoint.
 */
public class HelloResource {
  /**
   * A fixed answer, so a reloaded change to it shows at once.
   */
  public String hello() {
    return "hello";
  }

  public String goodbye() {
    return "goodbye";
  }
}
