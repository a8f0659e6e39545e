package io.melrozo.api.service.reactor;

import io.melrozo.api.domain.BreachedPasswordTenantMetric;
import io.melrozo.api.domain.api.reactor.BreachResult;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

/**
 * Service interface that models operations for persisting breached password entities.
 */
public interface BreachedPasswordService {

  /**
   * Deletes the current common password dataset and last updated information.
   */
  void deleteDataset();

  /**
   * Retrieve all the breached password metrics for all tenants.
   *
   * @return the breached password metrics for all tenants.
   */
  Map<UUID, BreachedPasswordTenantMetric> retrieveMetrics();

  /**
   * Retrieves a single common password from the database if it exists.
   *
   * @param passwordHash the passwordHash to look up in the dataset.
   * @return a common password if found in the common password dataset or null if not found.
   */
  String retrieveSinglePassword(String passwordHash);

  /**
   * Sets the version for the common password dataset.
   *
   * @param lastUpdateTimeInstant the last update instant of the dataset.
   */
  void setCommonPasswordDatasetVersion(ZonedDateTime lastUpdateTimeInstant);

  /**
   * Update breached password metrics for a single tenant.
   *
   * @param tenantId     the tenant id for the metrics to update.
   * @param breachResult the breach result information, which decides which metric to update.
   */
  void updateBreachMetrics(UUID tenantId, BreachResult breachResult);

  /**
   * Updates the common password dataset if there is a newer version available.
   */
  void updateDataset();

}
