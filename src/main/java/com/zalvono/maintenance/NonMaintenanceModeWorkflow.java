/*
 * Workflow for normal operation: stage always returns null.
 */
package com.zalvono.maintenance;

public class NonMaintenanceModeWorkflow implements MaintenanceModeWorkflow {
  @Override
  public String stage() {
    return null;
  }
}
