/*
 * Publishes the UI configuration as a servlet-context attribute under one fixed key. run reads the
 * stored system configuration through the mapper and passes it to reload. reload is static, so it
 * can also be called directly with a configuration that is already loaded.
 */
package io.melrozo.api.service.system;

import com.google.inject.Inject;

import io.melrozo.api.domain.SystemConfigurationMapper;
import io.melrozo.domain.SystemConfiguration;

import javax.servlet.ServletContext;

public class UIConfigurationLoader implements Runnable {
  private static final String KEY = "io.melrozo.system.uiConfiguration";

  private final ServletContext servletContext;

  private final SystemConfigurationMapper systemConfigurationMapper;

  @Inject
  public UIConfigurationLoader(ServletContext servletContext, SystemConfigurationMapper systemConfigurationMapper) {
    this.servletContext = servletContext;
    this.systemConfigurationMapper = systemConfigurationMapper;
  }

  public static void reload(ServletContext servletContext, SystemConfiguration systemConfiguration) {
    // A missing uiConfiguration is replaced by a new default object, so after a reload the
    // attribute is never null.
    if (systemConfiguration.uiConfiguration == null) {
      servletContext.setAttribute(KEY, new SystemConfiguration.UIConfiguration());
    } else {
      servletContext.setAttribute(KEY, systemConfiguration.uiConfiguration);
    }
  }

  @Override
  public void run() {
    SystemConfiguration systemConfiguration = systemConfigurationMapper.retrieve();
    reload(servletContext, systemConfiguration);
  }
}
