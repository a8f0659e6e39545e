/*
 * Lets maintenance mode create the index and user mapping by wrapping the caller's client in a
 * bootstrap engine, which leaves that client open.
 */
package io.melrozo.api.service.search.maintenance;

import com.zalvono.maintenance.search.MaintenanceModeIndexInitializer;

import io.melrozo.api.service.search.BootstrapElasticSearchEngine;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class MelroZoMaintenanceModeIndexInitializer implements MaintenanceModeIndexInitializer {
  @Override
  public Response initializeIndex(RestClient client, String indexName) {
    BootstrapElasticSearchEngine bootstrap = new BootstrapElasticSearchEngine(client, indexName);
    return bootstrap.initializeIndex(indexName);
  }
}
