/*
 * Holds the shared ObjectMapper and a map of script engine attributes seeded with two LambdaUtils
 * holders under "console" and "_fa_temp". resetConsole creates a new console, sets it in the
 * "console" holder and returns it.
 */
package io.melrozo.api.service.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import io.melrozo.api.domain.LambdaUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to hold various configuration objects for use with script engines.
 *
 */
public class ScriptEngineConfiguration {

  public final ObjectMapper objectMapper;

  private final Map<String, Object> engineAttributes = new HashMap<>();

  @Inject
  public ScriptEngineConfiguration(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    this.engineAttributes.put("console", new LambdaUtils.LambdaConsoleThreadLocal());
    this.engineAttributes.put("_fa_temp", new LambdaUtils.ObjectThreadLocal());
  }

  public Map<String, Object> getEngineAttributes() {
    return this.engineAttributes;
  }

  public LambdaUtils.LambdaConsole resetConsole() {
    LambdaUtils.LambdaConsole lambdaConsole = new LambdaUtils.LambdaConsole();
    ((LambdaUtils.LambdaConsoleThreadLocal) this.engineAttributes.get("console")).set(lambdaConsole);
    return lambdaConsole;
  }
}
