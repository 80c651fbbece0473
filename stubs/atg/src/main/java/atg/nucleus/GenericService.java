// ATG platform stand-in: the base of the components, with a name and log listeners.
package atg.nucleus;

import atg.nucleus.logging.ApplicationLoggingSender;
import atg.nucleus.logging.LogListener;

import java.util.Vector;

public class GenericService implements ApplicationLoggingSender {
  String mName;
  Nucleus mNucleus;
  protected Vector<LogListener> mLogListeners = new Vector<LogListener>();

  public String getName() {
    return mName;
  }

  public Nucleus getNucleus() {
    return mNucleus;
  }

  public void addLogListener(LogListener pListener) {
    mLogListeners.add(pListener);
  }

  public LogListener[] getLogListeners() {
    return mLogListeners.toArray(new LogListener[0]);
  }

  public int getLogListenerCount() {
    return mLogListeners.size();
  }

  public void doStartService() throws Exception {
  }
}
