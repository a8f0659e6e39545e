/*
 * Guice supplies the system defaults singleton through the constructor, and the migration
 * framework's runOnce call writes the version through it, while cleanup has nothing to undo.
 */
package io.melrozo.api.migration.guice;

import com.google.inject.Inject;
import com.zalvono.migration.Migration;

import io.melrozo.api.service.system.SystemDefaultsSingleton;

import org.savantbuild.dep.domain.Version;

/**
 * Run once migration that stores version 1.99.0 in the system defaults.
 */
public class Migration_1_99_0 implements Migration {
  private final SystemDefaultsSingleton systemDefaults;

  @Inject
  public Migration_1_99_0(SystemDefaultsSingleton systemDefaults) {
    this.systemDefaults = systemDefaults;
  }

  @Override
  public void cleanup() throws Exception {
  }

  @Override
  public void runOnce() throws Exception {
    // The version string is parsed into a Version object before it is set.
    systemDefaults.set(new Version("1.99.0"));
  }
}
