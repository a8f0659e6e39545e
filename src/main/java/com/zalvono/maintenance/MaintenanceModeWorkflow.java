/*
 * Reports which maintenance-mode page path applies at the moment.
 */
package com.zalvono.maintenance;

public interface MaintenanceModeWorkflow {
  String stage();
}
