// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.io.PrintStream;

/**
 * One line per call on standard error: "[name] LEVEL message"; each {} takes the next argument and
 * a Throwable argument also prints its stack trace. trace and debug print only where the system
 * property rebel.log is "trace" (both) or "debug". Fixed arity only: javassist-compiled source
 * cannot call varargs methods.
 */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void trace(String m) { log("TRACE", m); }
  public void trace(String m, Object a) { log("TRACE", m, a); }
  public void trace(String m, Object a, Object b) { log("TRACE", m, a, b); }
  public void trace(String m, Object a, Object b, Object c) { log("TRACE", m, a, b, c); }
  public void trace(String m, Object[] args) { log("TRACE", m, args); }
  public void trace(String m, Throwable t) { log("TRACE", m, t); }
  public void debug(String m, Object a) { log("DEBUG", m, a); }
  public void debug(String m, Throwable t) { log("DEBUG", m, t); }
  public void info(String m) { log("INFO", m); }
  public void info(String m, Object a) { log("INFO", m, a); }
  public void info(String m, Object a, Object b) { log("INFO", m, a, b); }
  public void info(String m, Object[] args) { log("INFO", m, args); }
  public void warn(String m, Object a) { log("WARN", m, a); }
  public void error(String m, Throwable t) { log("ERROR", m, t); }
  public void infoEcho(String m, Object[] args) { log("INFO", m, args); }
  public void errorEcho(String m, Throwable t) { log("ERROR", m, t); }

  private void log(String level, String msg, Object... args) {
    String on = System.getProperty("rebel.log");
    if (level.equals("TRACE") && !"trace".equals(on)
        || level.equals("DEBUG") && !"trace".equals(on) && !"debug".equals(on)) {
      return;
    }
    args = args == null ? new Object[0] : args;
    msg = String.valueOf(msg);
    StringBuilder sb = new StringBuilder("[").append(name).append("] ").append(level).append(' ');
    int from = 0;
    for (int i = 0, at; i < args.length && (at = msg.indexOf("{}", from)) >= 0; from = at + 2) {
      sb.append(msg, from, at).append(args[i++]);
    }
    PrintStream err = System.err;
    synchronized (err) {
      err.println(sb.append(msg.substring(from)));
      for (Object a : args) {
        if (a instanceof Throwable) {
          ((Throwable) a).printStackTrace(err);
        }
      }
    }
  }
}
