package com.zalvono.maintenance.search;

/**
 * Maintenance mode search service interface.
 */
public interface MaintenanceModeSearchService {

    /**
     * Initializes any indices required by the system. Any failure during this method should be reported with the SearchStatusResult.
     *
     * @return {@link SearchStatusResult}
     */
    SearchStatusResult initializeIndex();

    /**
     * Returns the name of the property key for the search servers. If the property key does not exist this method will return null.
     *
     * @return The property key.
     */
    String retrieveSearchServersPropertyName();

    /**
     * Determine the status of the search engine and index and return a SearchResult describing the state of the system for use by the maintenance mode workflow. This
     * method is tailored to Elasticsearch and may not provide context if you are using an alternative search engine.
     *
     * @param logInfoMessages Whether or not info messages should be logged.
     * @return The search result which describes the status of the search engine.
     */
    SearchStatusResult determineSearchStatus(boolean logInfoMessages);

    /**
     * Returned by every check. errorMessage is null for ACTIVE and SERVER_RUNNING; otherwise it is
     * a sentence, the unreachable URL for SERVER_DOWN, or the comma-separated index names for
     * MISSING_INDEX.
     */
    class SearchStatusResult {
        public final String errorMessage;

        public final SearchStatus status;

        public SearchStatusResult(String errorMessage, SearchStatus status) {
            this.errorMessage = errorMessage;
            this.status = status;
        }
    }
}
