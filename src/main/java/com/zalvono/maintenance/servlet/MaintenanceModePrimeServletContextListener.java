/*
 * Chooses the Guice module the Prime application starts with. contextInitialized bootstraps an
 * injector from the configuration module alone and asks the workflow type named by the subclass
 * for its current stage. It picks the main module when the stage is "/maintenance-mode-done" and
 * the maintenance module otherwise, and mainModule hands that choice over. The field is set before
 * super.contextInitialized runs.
 */
package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import javax.servlet.ServletContextEvent;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.PrimeServletContextListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MaintenanceModePrimeServletContextListener extends PrimeServletContextListener {

    private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePrimeServletContextListener.class);

    /**
     * Stays null until contextInitialized assigns it, so mainModule returns null before then.
     */
    private Module module;

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        MaintenanceModeModules mod = getMaintenanceModeModules();
        Injector injector = GuiceBootstrap.initialize(mod.configurationModule());

        // Determine which stage we need to run (maintenance mode or normal mode).
        MaintenanceModeWorkflow workflow = injector.getInstance(maintenanceModeWorkflowType());
        String stage = workflow.stage();

        if (stage.equals("/maintenance-mode-done")) {
            module = mod.mainModule();
        } else {
            module = mod.maintenanceModule();
        }

        // Initialize and continue.
        super.contextInitialized(contextEvent);
    }

    protected abstract MaintenanceModeModules getMaintenanceModeModules();

    protected abstract Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType();

    protected Module mainModule() {
        return module;
    }

    private void fail(String message) {
        logger.error(message);
        System.exit(1);
    }
}
