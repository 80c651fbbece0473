package example;

import atg.nucleus.GenericService;

/**
 * The example's own component: a service with two configured properties.
 */
public class Greeter extends GenericService {
  /**
   * Printed as is until the properties file sets greeting, so an unset value shows.
   */
  private String greeting = "(not configured)";
  private int count;

  public void setGreeting(String greeting) {
    this.greeting = greeting;
  }

  public void setCount(int count) {
    this.count = count;
  }

  @Override
  public String toString() {
    return "Greeter " + getName() + ": greeting=" + greeting + ", count=" + count;
  }
}
