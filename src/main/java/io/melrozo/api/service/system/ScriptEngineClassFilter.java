package io.melrozo.api.service.system;

import org.openjdk.nashorn.api.scripting.ClassFilter;

/**
 * Class filter that restricts pulling in new instances of classes.
 */
public class ScriptEngineClassFilter implements ClassFilter {
  // create no classes.
  @Override
  public boolean exposeToScripts(String className) {
    // Returning false for every name means scripts can reach no Java class by name.
    return false;
  }
}
