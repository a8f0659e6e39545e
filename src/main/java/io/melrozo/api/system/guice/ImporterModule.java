/*
 * Declares a String-to-Importer map binding so the importer map can be injected even when no
 * importer is added.
 */
package io.melrozo.api.system.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import io.melrozo.plugin.spi.system.Importer;

public class ImporterModule extends AbstractModule {
  protected void configure() {
    MapBinder.newMapBinder(binder(), String.class, Importer.class);
  }
}
