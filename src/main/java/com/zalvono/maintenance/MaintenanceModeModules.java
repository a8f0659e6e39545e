/*
 * Supplies the configuration, main and maintenance Guice modules.
 */
package com.zalvono.maintenance;

import com.google.inject.Module;

public interface MaintenanceModeModules {

  Module configurationModule();

  Module mainModule();

  Module maintenanceModule();
}
