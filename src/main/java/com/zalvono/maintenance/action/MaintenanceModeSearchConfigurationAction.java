/*
 * Serves the maintenance-mode page for configuring search servers. Like the database page, get and
 * post act only while the workflow's stage is this page's path. post validates the comma-separated
 * server list, saves it under the property name the search service supplies, then checks the
 * search status again. For the statuses listed in post, it returns to the form with an error.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.domain.Server;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
public class MaintenanceModeSearchConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchConfigurationAction.class);

  public SearchConfiguration search = new SearchConfiguration();

  private final MaintenanceModeSearchService searchService;

  @Inject
  public MaintenanceModeSearchConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                                  MaintenanceModeWorkflow workflow, MaintenanceModeSearchService searchService) {
    super(configuration, messageProvider, messageStore, workflow);
    this.searchService = searchService;
  }

  @SuppressWarnings("unused")
  public String get() {
    String stage = workflow.stage();
    if (!"/maintenance-mode-search-configuration".equals(stage)) {
      return "success";
    }

    buildSearchConfiguration();

    return "input";
  }

  @SuppressWarnings("unused")
  public String post() {
    String stage = workflow.stage();
    if (!"/maintenance-mode-search-configuration".equals(stage)) {
      return "success";
    }

    if (!validate()) {
      return "input";
    }

    // Runs after validate has saved the new server list, so the check sees the updated
    // configuration.
    MaintenanceModeSearchService.SearchStatusResult statusResult = searchService.determineSearchStatus(true);
    switch (statusResult.status) {
      case BAD_CONFIGURATION:
      case NOT_CONFIGURED:
      case SERVER_DOWN:
      case SERVER_NOT_RUNNING:
      case UNKNOWN:
        addGeneralError("[" + statusResult.status + "]", statusResult.errorMessage);
        return "input";
    }

    // Statuses not listed above, such as MISSING_INDEX or INDEX_CREATE_FAILED, count as success
    // here.
    return "success";
  }

  public boolean validate() {
    if (search.servers == null || search.servers.isEmpty()) {
      addFieldError("search.servers", "[missing]search.servers");
      return false;
    }

    // ensure the URLs are URLs
    String[] parts = search.servers.split(",\\s*");
    for (String part : parts) {
      try {
        // The Server object serves only as a check; one part that is not a well-formed URL rejects
        // the whole list.
        new Server(new URL(part));
      } catch (MalformedURLException e) {
        addFieldError("search.servers", "[invalid]search.servers");
        return false;
      }
    }

    Map<String, Object> properties = new HashMap<>();
    // Saves the string as entered, not the split parts.
    properties.put(searchService.retrieveSearchServersPropertyName(), search.servers);
    if (!configuration.update(properties)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    return true;
  }

  private void buildSearchConfiguration() {
    String property = searchService.retrieveSearchServersPropertyName();
    search.servers = configuration.getStringProperty(property, "http://localhost:9021");
  }

  public static class SearchConfiguration {
    public String configurationFile;

    public String servers;
  }
}
