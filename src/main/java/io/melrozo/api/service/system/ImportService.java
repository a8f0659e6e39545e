package io.melrozo.api.service.system;

import com.zalvono.executor.Runner;

import io.melrozo.plugin.spi.system.Importer;

import java.nio.file.Path;
import java.util.Map;

/**
 * This class defines the interface for the MelroZo import service which controls importing data from other sources into some
 * MelroZo database instance.
 *
 */
public interface ImportService {

  /**
   * Runs the Importer registered under the given name with the given file and password, if any.
   *
   * @param importerId The name under which the importer is registered.
   * @param file       A file, if any.
   * @param password   An optional password, if any.
   * @return A Runner instance for use in determining completion state.
   */
  Runner doImport(String importerId, Path file, String password);

  /**
   * Importers keyed by the name that doImport accepts.
   */
  Map<String, Importer> getImporters();
}
