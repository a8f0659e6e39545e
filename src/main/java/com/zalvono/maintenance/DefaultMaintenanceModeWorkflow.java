/*
 * Picks which maintenance-mode page a request should see by checking setup prerequisites in a
 * fixed order: license first, then database, then search. stage returns the page path for the
 * first unmet prerequisite, or "/maintenance-mode-done" once every check passes. The configuration
 * actions and the poller compare this result against their own path. Each call queries the
 * configuration, database and search services again, so the answer follows their current state.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.maintenance.config.ConfigurationStatus;
import com.zalvono.maintenance.config.MaintenanceModeConfigurationService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMaintenanceModeWorkflow implements MaintenanceModeWorkflow {
  private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeWorkflow.class);

  private final MaintenanceModeConfigurationService configurationService;

  private final MaintenanceModeDatabaseService databaseService;

  private final MaintenanceModeSearchService searchService;

  @Inject
  public DefaultMaintenanceModeWorkflow(MaintenanceModeConfigurationService configurationService, MaintenanceModeDatabaseService databaseService,
                                        MaintenanceModeSearchService searchService) {
    this.configurationService = configurationService;
    this.databaseService = databaseService;
    this.searchService = searchService;
  }

  @Override
  public String stage() {
    ConfigurationStatus configurationStatus = configurationService.determineConfigurationStatus();
    // Any status other than VALID_LICENSE_ID stops here, so database and search are not probed
    // until the license is in place.
    if (configurationStatus != ConfigurationStatus.VALID_LICENSE_ID) {
      return "/maintenance-mode-missing-license-id";
    }

    // Passes no credentials, unlike the database configuration form, which passes the root
    // credentials it collects.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(null, null, true);
    logger.debug("Determine database status : " + result.status + (result.errorMessage == null ? "" : " [" + result.errorMessage + "]"));
    switch (result.status) {
      case BAD_CONNECTION:
      case BAD_URL:
      case DOWN:
      case MYSQL_DRIVER_MISSING:
      case NO_DATABASE:
      case NO_SCHEMA:
      case NOT_CONFIGURED:
      case ORDINARY_USER_CANNOT_CONNECT:
      case ORDINARY_USER_MISSING:
        return "/maintenance-mode-database-configuration";
      case OLD_VERSION:
        return "/maintenance-mode-upgrade";
      // Every database status not listed above, ACTIVE included, moves on to the search checks;
      // for example, DOWN stops at the database page while ACTIVE continues here.
      default: {
        MaintenanceModeSearchService.SearchStatusResult searchResult = searchService.determineSearchStatus(true);
        logger.debug("Determine search status : " + searchResult.status + (searchResult.errorMessage == null ? "" : " [" + searchResult.errorMessage + "]"));
        switch (searchResult.status) {
          case BAD_CONFIGURATION:
          case SERVER_DOWN:
          case SERVER_NOT_RUNNING:
          case SERVER_RUNNING:
          case INDEX_CREATE_FAILED:
          case NOT_CONFIGURED:
          case UNKNOWN:
            return "/maintenance-mode-search-configuration";
          case MISSING_INDEX:
            return "/maintenance-mode-search-upgrade";
          // Only search statuses not named above reach the done page.
          default:
            return "/maintenance-mode-done";
        }
      }
    }
  }
}
