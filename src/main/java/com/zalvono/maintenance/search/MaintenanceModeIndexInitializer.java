package com.zalvono.maintenance.search;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * A Maintenance mode initializer for search engine
 */
public interface MaintenanceModeIndexInitializer {

    /**
     * Sub class should create an index if it's not already present in the search engine
     *
     * @param restClient The client used to talk to the search engine.
     * @param index      The name of the index to create.
     * @return The response of the search engine.
     */
    Response initializeIndex(RestClient restClient, String index) throws Exception;
}
