/*
 * Collects log output in memory, one buffer per severity, so code running in a lambda can hand it
 * back as console text. LambdaConsole appends each message plus a newline to its buffer, and
 * LambdaConsoleThreadLocal forwards each call to the console bound to the current thread, so a
 * console must be set on that thread before logging.
 */
package io.melrozo.api.domain;

/**
 * Classes that are used in lambdas. These are used to stream console logs back to the lambda console.
 */
public class LambdaUtils {
  public static class LambdaConsole {
    public StringBuilder debug = new StringBuilder();

    public StringBuilder error = new StringBuilder();

    public StringBuilder info = new StringBuilder();

    public void debug(String message) {
      debug.append(message).append("\n");
    }

    public void error(String message) {
      error.append(message).append("\n");
    }

    public void info(String message) {
      info.append(message).append("\n");
    }

    public void log(String message) {
      // log is an alias, so its messages land in the info buffer.
      info(message);
    }
  }

  public static class LambdaConsoleThreadLocal extends ThreadLocal<LambdaConsole> {
    public void debug(String message) {
      get().debug(message);
    }

    public void error(String message) {
      get().error(message);
    }

    public void info(String message) {
      get().info(message);
    }

    public void log(String message) {
      info(message);
    }
  }

  public static class ObjectThreadLocal extends ThreadLocal<Object> {
    @Override
    public Object get() {
      return super.get();
    }
  }
}
