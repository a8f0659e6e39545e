/*
 * Serves the maintenance-mode page that collects database settings and superuser credentials, then
 * brings the database up step by step. get and post act only while the workflow's stage is the
 * database configuration path; otherwise they return "success". On post, validate writes the
 * assembled JDBC URL and ordinary credentials into the configuration and checks that the root
 * credentials connect. post then reads the database status with root credentials and runs each
 * needed step in order: create database, create ordinary user, grant rights, create schema. It
 * reads the status again after each step. Any step error, or a final status other than ACTIVE,
 * returns to the form with the message.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeWorkflow;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  public DatabaseConfiguration database = new DatabaseConfiguration();

  public String rootPassword;

  public String rootUsername;

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                                    MaintenanceModeWorkflow workflow, MaintenanceModeDatabaseService databaseService) {
    super(configuration, messageProvider, messageStore, workflow);
    this.databaseService = databaseService;
  }

  @SuppressWarnings("unused")
  public String get() {
    // Once the workflow no longer points at this page, the request returns success instead of
    // showing the form.
    String stage = workflow.stage();
    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // Pre-fills the form from the current configuration and a freshly generated password.
    buildDatabaseConfiguration();

    return "input";
  }

  @SuppressWarnings("unused")
  public String post() {
    String stage = workflow.stage();
    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // By the time validate returns true, it has already saved the new settings to the
    // configuration.
    if (!validate()) {
      return "input";
    }

    // Request an update to the database status using root credentials.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);

    // There are a couple problems we won't even attempt to fix.
    //   - Not connecting to MySQL - we display right back on the page to correct
    //   - The wrong JDBC driver - bad image or something else went wrong.
    if (result.status == DatabaseStatus.BAD_CONNECTION || result.status == DatabaseStatus.DOWN ||
        result.status == DatabaseStatus.MYSQL_DRIVER_MISSING) {
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    // Create the database.
    if (result.status == DatabaseStatus.NO_DATABASE) {
      // A non-null return is treated as the failure message; null lets the flow continue.
      String errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[1] Request an update to the database status using root credentials.");
      // Reading the status again lets the following checks see the new state, so one post can move
      // from NO_DATABASE through user creation, grants and schema if each check reports the next
      // status.
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Create the ordinary user.
    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      String errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Grant rights to the ordinary user.
    if (result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      String errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[3] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Create the schema.
    if (result.status == DatabaseStatus.NO_SCHEMA) {
      // Schema creation is called without root credentials, unlike the steps before it.
      String errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Catches statuses no step handles, such as OLD_VERSION or BAD_URL, and any step that left the
    // status short of ACTIVE.
    if (result.status != DatabaseStatus.ACTIVE) {
      logger.error("Unexpected error is " + result.status);
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    return "success";
  }

  @FormPrepareMethod
  public void prepareForm() {
    try {
      // toRealPath resolves links and throws IOException when the file does not exist, which is
      // why the absolute path is the fallback.
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      // The real path could not be resolved, fall back to the absolute path.
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  /**
   * Reports every missing field in one pass rather than stopping at the first, and builds the URL
   * only on a complete form. The configuration is updated before the root test, so bad root
   * credentials still leave the new settings saved. rootPassword is never checked, and only
   * rootUsername and host are also rejected when empty.
   */
  public boolean validate() {
    boolean error = false;
    if (rootUsername == null || rootUsername.isEmpty()) {
      addFieldError("rootUsername", "[missing]rootUsername");
      error = true;
    }

    // database.*
    if (database.host == null || database.host.isEmpty()) {
      addFieldError("database.host", "[missing]database.host");
      error = true;
    }

    if (database.dbType == null) {
      addFieldError("database.dbType", "[missing]database.dbType");
      error = true;
    }

    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      error = true;
    }

    if (database.database == null) {
      addFieldError("database.database", "[missing]database.database");
      error = true;
    }

    if (database.username == null) {
      addFieldError("database.username", "[missing]database.username");
      error = true;
    }

    if (database.password == null) {
      addFieldError("database.password", "[missing]database.password");
      error = true;
    }

    if (error) {
      return false;
    }

    // Assemble the database URL
    String url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;
    if (database.dbType.equals("mysql")) {
      url += "?serverTimezone=UTC";
      if (database.ssl) {
        url += "&useSSL=true&verifyServerCertificate=true";
      } else {
        url += "&useSSL=false";
      }
    }

    Map<String, Object> properties = new HashMap<>();
    properties.put("database.url", url);
    properties.put("database.username", database.username);
    properties.put("database.password", database.password);

    // Update the configuration with the new database settings.
    if (!configuration.update(properties)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    // Ensure the configured Superuser credentials work
    if (!databaseService.testRootConnection(rootUsername, rootPassword)) {
      addGeneralError("[connection-failed-superuser-credentials]");
      return false;
    }

    return true;
  }

  /**
   * 32 SecureRandom bytes encoded as URL-safe Base64 without padding give a 43-character password
   * of letters, digits, '-' and '_'; every GET produces a new one.
   */
  private void buildDatabaseConfiguration() {
    // Generate a random password
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[32];
    random.nextBytes(buf);
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);

    database.username = configuration.databaseUsername();
    JDBCURL jdbcUrl = JDBCURL.create(configuration.databaseURL());
    // When the stored URL cannot be parsed, host, port, type and database stay null, and posting
    // them unfilled fails validation.
    if (jdbcUrl != null) {
      database.port = jdbcUrl.port;
      database.host = jdbcUrl.host;
      database.dbType = jdbcUrl.dbType;
      database.database = jdbcUrl.database;
    }
  }

  /**
   * Form values: port and the text fields are objects, so an absent value stays null for validate
   * to catch, while ssl defaults to false.
   */
  public static class DatabaseConfiguration {
    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    public Integer port;

    public boolean ssl;

    public String username;
  }
}
