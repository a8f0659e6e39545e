/*
 * Watches in the background for maintenance mode to finish and tells MaintenanceModeService when
 * it has. The constructor starts one daemon thread that polls on a fixed schedule. Each poll
 * fetches the current Guice injector from the servlet context, asks the workflow for a stage and
 * checks database and search status. Polling stops when the workflow reports no stage, or when
 * both database and search are ACTIVE; in the second case done() is called right after the
 * scheduler is shut down.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaintenanceModePoller implements Closeable {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePoller.class);

  private final MaintenanceModeService maintenanceModeService;

  private final ScheduledExecutorService scheduledService;

  private final ServletContext servletContext;

  @Inject
  public MaintenanceModePoller(MaintenanceModeService maintenanceModeService, ServletContext servletContext) {
    this.maintenanceModeService = maintenanceModeService;
    this.servletContext = servletContext;
    // A daemon thread, so polling never keeps the JVM running on its own.
    this.scheduledService = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "MaintenanceModeService State Poller");
      t.setDaemon(true);
      return t;
    });

    // Schedule to run, wait 5 seconds, and then poll every 10 seconds.
    scheduledService.scheduleAtFixedRate(() -> pollForComplete(scheduledService), 5, 10, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    // shutdown lets a poll already in progress finish but starts no new ones.
    scheduledService.shutdown();
  }

  /**
   * Under ScheduledExecutorService rules, an exception thrown from this method cancels all later
   * runs.
   */
  private void pollForComplete(ScheduledExecutorService scheduledService) {
    logger.debug("Polling to see if maintenance mode has exited");

    // Takes the MaintenanceModeService class monitor, so a poll never interleaves with other code
    // holding that same lock.
    synchronized (MaintenanceModeService.class) {
      // Looked up on every poll rather than injected, so each run uses whatever injector is stored
      // under "guiceInjector" at that moment.
      Injector injector = (Injector) servletContext.getAttribute("guiceInjector");

      MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
      String stage = workflow.stage();
      // A null stage, such as NonMaintenanceModeWorkflow returns, ends polling without calling
      // done().
      if (stage == null) {
        scheduledService.shutdownNow();
        return;
      }

      MaintenanceModeDatabaseService databaseService = injector.getInstance(MaintenanceModeDatabaseService.class);
      MaintenanceModeDatabaseService.DatabaseStatusResult dbResult = databaseService.determineDatabaseStatus(null, null, false);

      MaintenanceModeSearchService searchService = injector.getInstance(MaintenanceModeSearchService.class);
      MaintenanceModeSearchService.SearchStatusResult searchResult = searchService.determineSearchStatus(false);

      if (dbResult.status == DatabaseStatus.ACTIVE && searchResult.status == SearchStatus.ACTIVE) {
        // Both the database and search are active, so shut down the scheduler.
        scheduledService.shutdownNow();
        maintenanceModeService.done();
        logger.debug("Maintenance mode is complete. Shutting down now.");
      }
    }
  }
}
