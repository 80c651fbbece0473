// ATG platform stand-in: a component that sends log events to its listeners.
package atg.nucleus.logging;

public interface ApplicationLoggingSender {
  LogListener[] getLogListeners();

  void addLogListener(LogListener pListener);
}
