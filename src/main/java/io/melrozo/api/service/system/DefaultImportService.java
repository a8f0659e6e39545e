/*
 * Looks up an importer by name in the injected map and runs its import on a separately named
 * thread through a Runner, which is built, shut down and returned so callers can check completion.
 * An unknown name fails with a RuntimeException, and any exception from building or shutting down
 * the Runner is rethrown as ImportException.
 */
package io.melrozo.api.service.system;

import com.google.inject.Inject;
import com.zalvono.executor.Runner;

import io.melrozo.plugin.spi.system.Importer;

import java.nio.file.Path;
import java.util.Map;

/**
 * Import service.
 */
public class DefaultImportService implements ImportService {
  private final Map<String, Importer> importers;

  @Inject
  public DefaultImportService(Map<String, Importer> importers) {
    this.importers = importers;
  }

  @Override
  public Runner doImport(String importerName, Path file, String password) {
    // The name is checked first so that an unregistered name fails with a message naming it,
    // rather than a null importer reaching the lambda.
    if (!importers.containsKey(importerName)) {
      throw new RuntimeException("No importer has been registered for [" + importerName + "]");
    }

    Importer importer = importers.get(importerName);
    try {
      return new Runner.Builder()
          .addRunnable(() -> importer.doImport(file, password))
          .withThreadName("Importer [" + importer.getName() + "]")
          .build()
          .shutdown();
    } catch (Exception ignored) {
      throw new ImportException();
    }
  }

  @Override
  public Map<String, Importer> getImporters() {
    return importers;
  }
}
