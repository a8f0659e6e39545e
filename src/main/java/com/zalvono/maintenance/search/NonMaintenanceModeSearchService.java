/*
 * Returns null from every method, so callers get no status, no initialization result and no
 * property name.
 */
package com.zalvono.maintenance.search;

/**
 * Default non-maintenance mode search service; every method returns null.
 */
public class NonMaintenanceModeSearchService implements MaintenanceModeSearchService {

    @Override
    public SearchStatusResult determineSearchStatus(boolean logInfoMessages) {
        return null;
    }

    @Override
    public SearchStatusResult initializeIndex() {
        return null;
    }

    @Override
    public String retrieveSearchServersPropertyName() {
        return null;
    }
}
