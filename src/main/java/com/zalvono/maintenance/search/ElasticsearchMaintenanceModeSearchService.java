/*
 * Checks whether the configured search servers are usable and creates any indices that are
 * missing. Both public operations start from getSearchServers, which finds the property key ending
 * in ".search-servers" under the product prefix and parses its value into servers plus an error
 * buffer. determineSearchStatus goes through its checks in a fixed order and returns the first
 * failing status, or ACTIVE: servers configured, entries well formed, each host accepting a TCP
 * socket, GET / returning 200, and then each configured index answering HEAD with something other
 * than 404. initializeIndex skips the reachability checks and has the injected initializer create
 * each missing index, stopping at the first failure. Each operation builds its own RestClient and
 * closes it in a finally block.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.domain.Server;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintenance mode search service for Elasticsearch.
 */
public class ElasticsearchMaintenanceModeSearchService implements MaintenanceModeSearchService {

    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchMaintenanceModeSearchService.class);

    /**
     * Supplies the product prefix, the raw properties, the parsed server list and the index names.
     */
    private final ZalvonoConfiguration configuration;

    /**
     * Used only by initializeIndex to create an index that HEAD reports as missing.
     */
    private final MaintenanceModeIndexInitializer indexInitializer;

    @Inject
    public ElasticsearchMaintenanceModeSearchService(ZalvonoConfiguration configuration,
                                                     MaintenanceModeIndexInitializer indexInitializer) {
        this.configuration = configuration;
        this.indexInitializer = indexInitializer;
    }

    @Override
    public SearchStatusResult determineSearchStatus(boolean logInfoMessages) {
        SearchServersResult searchServersResult = getSearchServers();

        // A null array and an empty array both count as not configured, and no client is built in
        // either case.
        if (searchServersResult.servers == null || searchServersResult.servers.length == 0) {
            logger.error("Configuration [" + searchServersResult.propertyKey + "] is missing.");
            return new SearchStatusResult("Specify at least one URL to connect to Elasticsearch", SearchStatus.NOT_CONFIGURED);
        }

        // Parse problems are appended to errors, so any text there means at least one entry was
        // malformed, even when other entries parsed into servers.
        if (searchServersResult.errors.length() > 0) {
            String errorMessage = "Configuration [" + searchServersResult.propertyKey + "] has one or more malformed strings. ["
                + searchServersResult.errors.toString() + "]";
            logger.error(errorMessage);
            return new SearchStatusResult(errorMessage, SearchStatus.BAD_CONFIGURATION);
        }

        // The first unreachable server ends the check and its URL becomes the message; with
        // servers A and B where only B is down, the result is SERVER_DOWN with B's URL.
        for (Server server : searchServersResult.servers) {
            if (!canConnectViaSocket(server.url.getHost(), server.url.getPort())) {
                return new SearchStatusResult(server.url.toString(), SearchStatus.SERVER_DOWN);
            }
        }

        // At this point we know that the server is reachable and the configuration appears valid. We don't know for sure if this is actually Elasticsearch, but it's time
        // to start using the rest client and see if Elasticsearch is running on the server.
        RestClient restClient = buildClient(searchServersResult.servers, logInfoMessages);
        // The finally block closes the client on every return path and also when an exception
        // escapes.
        try {
            SearchStatusResult connectionTest = testConnection(restClient);
            // Any result other than SERVER_RUNNING is returned unchanged, keeping its status and
            // message.
            if (connectionTest.status != SearchStatus.SERVER_RUNNING) {
                return connectionTest;
            }

            // We can connect via Elasticsearch API, lets test for missing indexes.
            List<String> missingIndexes = new ArrayList<>();
            // Every index is checked instead of stopping at the first missing one, so the message
            // lists all of them.
            for (String index : configuration.searchIndexNames()) {
                if (indexMissing(restClient, index)) {
                    if (logInfoMessages) {
                        logger.info("Missing search index [{}]", index);
                    }
                    missingIndexes.add(index);
                }
            }

            // If there were missing indexes, there are several potential reasons:
            // - Elasticsearch is running, but it is not a version of Elasticsearch that we can safely operate with.
            // - The index names are configured wrong.
            // - The index is not created in Elasticsearch.
            if (missingIndexes.size() > 0) {
                // With missing indices "users" and "events", the message is "users, events".
                return new SearchStatusResult(String.join(", ", missingIndexes), SearchStatus.MISSING_INDEX);
            }

            return new SearchStatusResult(null, SearchStatus.ACTIVE);
        } finally {
            close(restClient);
        }
    }

    @Override
    public SearchStatusResult initializeIndex() {
        SearchServersResult searchServersResult = getSearchServers();
        // No configuration or socket checks happen here; the servers are used as getSearchServers
        // returns them.
        RestClient restClient = buildClient(searchServersResult.servers, true);

        try {
            // Let's try and create any indices that are missing.
            for (String index : configuration.searchIndexNames()) {
                // indexMissing also returns true when the HEAD request throws an IOException, so a
                // failed check leads to a create attempt.
                if (indexMissing(restClient, index)) {
                    try {
                        Response response = indexInitializer.initializeIndex(restClient, index);
                        // Only exactly 200 counts as success; any other code, 201 included, ends
                        // the loop with INDEX_CREATE_FAILED.
                        if (response.getStatusLine().getStatusCode() != 200) {
                            String errorMessage = "Failed to create index [" + index + "]. Status code [" + response.getStatusLine().getStatusCode() + "]. " +
                                "Reason + [" + response.getStatusLine().getReasonPhrase() + "]";
                            logger.error(errorMessage);
                            return new SearchStatusResult(errorMessage, SearchStatus.INDEX_CREATE_FAILED);
                        }
                    } catch (ResponseException e) {
                        // This handler must come before the generic Exception handler because
                        // ResponseException is a subclass of it.
                        String errorMessage = "Failed to create index [" + index + "]. Reason + [" + e.getMessage() + "]";
                        logger.error(errorMessage, e);
                        return new SearchStatusResult(errorMessage, SearchStatus.INDEX_CREATE_FAILED);
                    } catch (Exception e) {
                        // The logged message omits the reason, which is carried by the logged
                        // exception, while the returned message appends e.getMessage().
                        String errorMessage = "Failed to create index [" + index + "].";
                        logger.error(errorMessage, e);
                        return new SearchStatusResult(errorMessage + " " + "Reason + [" + e.getMessage() + "]", SearchStatus.INDEX_CREATE_FAILED);
                    }
                }
            }

            // Reached only when every configured index either existed or was created with a 200
            // response.
            return new SearchStatusResult(null, SearchStatus.ACTIVE);
        } finally {
            close(restClient);
        }
    }

    /**
     * Returns the first key in the properties key set that matches. If several keys match, the
     * set's iteration order decides which one wins; for prefix "acme", "acme.search-servers"
     * matches.
     */
    @Override
    public String retrieveSearchServersPropertyName() {
        String prefix = configuration.productPrefix();
        for (Object obj : configuration.properties().keySet()) {
            String key = (String)obj;
            if (key.startsWith(prefix) && key.endsWith(".search-servers")) {
                return key;
            }
        }

        return null;
    }

    private RestClient buildClient(Server[] servers, boolean logInfoMessages) {
        HttpHost[] hostArray = new HttpHost[servers.length];
        for (int i = 0; i < servers.length; i++) {
            if (logInfoMessages) {
                logger.info("Connecting to Search Engine at [{}]", servers[i].toString());
            }
            hostArray[i] = HttpHost.create(servers[i].toString());
        }

        return RestClient.builder(hostArray).build();
    }

    private void close(RestClient restClient) {
        try {
            restClient.close();
        } catch (IOException e) {
            // The status is already known; a client that fails to close holds nothing more to release.
        }
    }

    /**
     * Opens a TCP connection and closes it at once, which shows only that something is listening
     * and says nothing about the protocol. Any exception, an unknown host included, yields false.
     */
    private boolean canConnectViaSocket(String hostname, int port) {
        try (Socket socket = new Socket(hostname, port)) {
            logger.debug("Connection established to [{}]", hostname + ":" + port);
            return true;
        } catch (Exception e) {
            logger.debug("Cannot connect to search engine via URL [" + hostname + ":" + port + "]", e);
            return false;
        }
    }


    /**
     * The errors buffer is passed in so getServersProperty can append parse problems to it. The
     * key may be null when no property matches.
     */
    private SearchServersResult getSearchServers() {
        SearchServersResult result = new SearchServersResult();
        result.propertyKey = retrieveSearchServersPropertyName();
        result.servers = configuration.getServersProperty(result.propertyKey, result.errors);
        return result;
    }

    /**
     * Returns false for any status other than 404, such as 200 or 403. Returns true for 404 or
     * when an IOException is thrown, and a ResponseException is also an IOException.
     */
    private boolean indexMissing(RestClient restClient, String index) {
        try {
            Response response = restClient.performRequest("HEAD", index, new Header[0]);
            return response.getStatusLine().getStatusCode() == 404;
        } catch (IOException e) {
            // Log and assume we should try to create the index when IOException.
            logger.error("Failed to connect to elastic to identify if index [" + index + "] exists.", e);
        }

        return true;
    }

    /**
     * Maps the GET / outcome onto three statuses: SERVER_RUNNING for 200, SERVER_NOT_RUNNING for
     * any other status or an IOException, and UNKNOWN for any other exception.
     */
    private SearchStatusResult testConnection(RestClient restClient) {
        try {
            Response response = restClient.performRequest("GET", "/", new Header[0]);
            if (response.getStatusLine().getStatusCode() == 200) {
                return new SearchStatusResult(null, SearchStatus.SERVER_RUNNING);
            }

            String errorMessage = String.format("Failed to connect to Elasticsearch. HTTP Status code [%s], Reason [%s]",
                response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase() == null ? "No reason provided" : response.getStatusLine().getReasonPhrase());
            logger.error(errorMessage);
            return new SearchStatusResult(errorMessage, SearchStatus.SERVER_NOT_RUNNING);
        } catch (IOException e) {
            logger.error("Failed to connect to Elasticsearch.", e);
            return new SearchStatusResult("An IOException occurred while trying to test the connection to Elasticsearch. Exception message [" + e.getMessage() + "]", SearchStatus.SERVER_NOT_RUNNING);
        } catch (Exception e) {
            logger.error("Failed to connect to Elasticsearch.", e);
            return new SearchStatusResult("An exception occurred while trying to test the connection to Elasticsearch", SearchStatus.UNKNOWN);
        }
    }

    /**
     * A non-static inner carrier for the lookup result; errors starts non-null so callers can test
     * its length without a null check.
     */
    class SearchServersResult {
        public String propertyKey;

        public Server[] servers;

        StringBuilder errors = new StringBuilder();
    }
}
