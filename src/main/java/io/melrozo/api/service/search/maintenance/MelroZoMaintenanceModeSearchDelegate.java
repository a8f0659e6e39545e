/*
 * Adapts the Elasticsearch engine and the application configuration to the maintenance-mode search
 * interface, so that interface can read the server list, create indexes and save a new server
 * list.
 */
package io.melrozo.api.service.search.maintenance;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.search.MaintenanceModeSearchDelegate;

import io.melrozo.api.service.search.ElasticsearchSearchEngine;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class MelroZoMaintenanceModeSearchDelegate implements MaintenanceModeSearchDelegate {
  private final ZalvonoConfiguration configuration;

  private final ElasticsearchSearchEngine elasticsearchSearchEngine;

  @Inject
  public MelroZoMaintenanceModeSearchDelegate(ElasticsearchSearchEngine elasticsearchSearchEngine, ZalvonoConfiguration configuration) {
    this.configuration = configuration;
    this.elasticsearchSearchEngine = elasticsearchSearchEngine;
  }

  /**
   * Same lookup as ElasticSearchClientProvider: the environment variable wins over the stored
   * property, which defaults to localhost.
   */
  public String getSearchServersString() {
    String searchServers = System.getenv("MELROZO_SEARCH_SERVERS");
    if (searchServers != null) {
      return searchServers;
    }
    return configuration.getStringProperty("melrozo-app.search-servers", "http://localhost:9021");
  }

  /**
   * The client argument is not used; the engine's own initializeIndex handles the request and its
   * response is returned as is.
   */
  public Response initializeIndex(RestClient client, String indexName) {
    return elasticsearchSearchEngine.initializeIndex(indexName);
  }

  /**
   * Writes only the search-servers property. A set MELROZO_SEARCH_SERVERS still overrides this
   * value on later reads.
   */
  public boolean updateConfiguration(String searchServersString) {
    Map<String, String> config = new HashMap<>();
    config.put("melrozo-app.search-servers", searchServersString);
    // Returns whatever the configuration store reports for the update; no search client is rebuilt
    // here.
    return configuration.update(config);
  }
}
