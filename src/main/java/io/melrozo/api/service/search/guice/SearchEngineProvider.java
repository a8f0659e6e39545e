/*
 * Chooses the search engine implementation from configuration each time one is requested, and
 * obtains it from the Guice injector.
 */
package io.melrozo.api.service.search.guice;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import io.melrozo.api.configuration.MelroZoConfiguration;
import io.melrozo.api.service.search.DatabaseSearchEngine;
import io.melrozo.api.service.search.ElasticsearchSearchEngine;
import io.melrozo.api.service.search.SearchEngine;

public class SearchEngineProvider implements Provider<SearchEngine> {
  private final MelroZoConfiguration configuration;

  private final Injector injector;

  @Inject
  public SearchEngineProvider(Injector injector, MelroZoConfiguration configuration) {
    this.injector = injector;
    this.configuration = configuration;
  }

  public SearchEngine get() {
    // The comparison is case-sensitive, so any other value, including a differently cased one,
    // falls back to the database engine.
    if (configuration.searchEngineType().equals("elasticsearch")) {
      return injector.getInstance(ElasticsearchSearchEngine.class);
    }

    return injector.getInstance(DatabaseSearchEngine.class);
  }
}
