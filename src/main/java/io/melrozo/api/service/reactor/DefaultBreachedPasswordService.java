/*
 * Implements breached password storage on top of two mappers: one holds the common password
 * entries and per-tenant counters, the other records when the local common password dataset was
 * last refreshed. updateDataset checks that the reactor is available, compares the stored instant
 * with the reactor's, then replaces all stored passwords and rewrites the version through
 * setCommonPasswordDatasetVersion, all in one transaction. Metrics are read from the mapper and
 * each tenant's entry is enriched with a user count from the user service, while
 * updateBreachMetrics bumps the counter chosen by the match kind.
 */
package io.melrozo.api.service.reactor;

import com.google.inject.Inject;

import io.melrozo.api.domain.BreachedPasswordMapper;
import io.melrozo.api.domain.BreachedPasswordTenantMetric;
import io.melrozo.api.domain.DatasetMapper;
import io.melrozo.api.domain.api.reactor.BreachResult;
import io.melrozo.api.domain.api.reactor.CommonPasswords;
import io.melrozo.api.service.user.UserService;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.mybatis.guice.transactional.Transactional;

/**
 * Provides service layer operations for breached passwords.
 */
public class DefaultBreachedPasswordService implements BreachedPasswordService {
  private final BreachedPasswordMapper breachedPasswordMapper;

  private final DatasetMapper datasetMapper;

  private final ReactorCore reactorCore;

  private final ReactorService reactorService;

  private final UserService userService;

  @Inject
  public DefaultBreachedPasswordService(BreachedPasswordMapper breachedPasswordMapper,
                                        DatasetMapper datasetMapper,
                                        ReactorService reactorService,
                                        ReactorCore reactorCore,
                                        UserService userService) {
    this.breachedPasswordMapper = breachedPasswordMapper;
    this.datasetMapper = datasetMapper;
    this.reactorService = reactorService;
    this.reactorCore = reactorCore;
    this.userService = userService;
  }

  @Override
  @Transactional
  public void deleteDataset() {
    // Passwords and the version row are removed in the same transaction, so a failure part way
    // through deletes neither.
    breachedPasswordMapper.deleteAllCommonPasswords();
    datasetMapper.delete(DatasetMapper.DatasetName.CommonPasswords);
  }

  @Override
  public Map<UUID, BreachedPasswordTenantMetric> retrieveMetrics() {
    List<BreachedPasswordTenantMetric> metrics = breachedPasswordMapper.retrieveAllBreachedMetrics();

    // A null list from the mapper is treated as having no tenants rather than as an error.
    if (metrics == null) {
      return Collections.emptyMap();
    }

    // Collectors.toMap throws IllegalStateException if two metrics share a tenant id, so the
    // mapper must return at most one row per tenant.
    Map<UUID, BreachedPasswordTenantMetric> metricLookup = metrics.stream().collect(Collectors.toMap(metric -> metric.tenantId, metric -> metric));

    // The metric objects are changed in place: a tenant stored with actionRequired 2 whose user
    // count is 3 comes back with 5.
    metricLookup.forEach((key, value) -> {
      value.actionRequired += userService.retrieveBreachedUsersRequiringActionCountByTenantId(key);
    });

    return metricLookup;
  }

  @Override
  public String retrieveSinglePassword(String passwordHash) {
    return breachedPasswordMapper.retrieveCommonPassword(passwordHash);
  }

  @Override
  @Transactional
  public void setCommonPasswordDatasetVersion(ZonedDateTime lastUpdateTimeInstant) {
    // Deleting before creating keeps a single version row for the dataset, and the reactor service
    // is then given the same instant.
    datasetMapper.delete(DatasetMapper.DatasetName.CommonPasswords);
    datasetMapper.create(DatasetMapper.DatasetName.CommonPasswords, lastUpdateTimeInstant);
    reactorService.updateDatasetLastUpdateInstant(DatasetMapper.DatasetName.CommonPasswords, lastUpdateTimeInstant);
  }

  @Override
  public void updateBreachMetrics(UUID tenantId, BreachResult breachResult) {
    // A match value with no case here increments nothing, and a null match makes the switch throw
    // NullPointerException.
    switch (breachResult.match) {
      case None:
        breachedPasswordMapper.incrementBreachedNoMatch(tenantId);
        break;
      case ExactMatch:
        breachedPasswordMapper.incrementBreachedExactMatch(tenantId);
        break;
      case SubAddressMatch:
        breachedPasswordMapper.incrementBreachedSubAddressMatch(tenantId);
        break;
      case PasswordOnly:
        breachedPasswordMapper.incrementBreachedPasswordMatch(tenantId);
        break;
      case CommonPassword:
        breachedPasswordMapper.incrementBreachedCommonPasswordMatch(tenantId);
        break;
    }
  }

  @Override
  @Transactional
  public void updateDataset() {
    if (!reactorService.isAvailable()) {
      // do nothing
      return;
    }

    if (!isNewDataAvailable()) {
      // do nothing
      return;
    }

    // A null fetch leaves the current dataset and version untouched. Otherwise all stored
    // passwords are dropped first so entries missing from the new list do not linger, and the
    // version is written last.
    CommonPasswords commonPasswords = reactorCore.retrieveCommonPasswords();
    if (commonPasswords != null) {
      breachedPasswordMapper.deleteAllCommonPasswords();
      breachedPasswordMapper.upsertCommonPasswords(commonPasswords.passwords);
      setCommonPasswordDatasetVersion(commonPasswords.lastUpdateInstant);
    }
  }

  /**
   * Returns true when no instant is stored locally and false when the reactor reports none.
   * Otherwise it returns true only when the reactor's instant is strictly later, so equal instants
   * skip the download.
   */
  private boolean isNewDataAvailable() {
    ZonedDateTime lastUpdateInstant = datasetMapper.retrieve(DatasetMapper.DatasetName.CommonPasswords);
    if (lastUpdateInstant == null) {
      // we don't have any data, get it
      return true;
    }

    ZonedDateTime reactorLastUpdateInstant = reactorCore.retrieveCommonPasswordsLastUpdateInstant();
    if (reactorLastUpdateInstant == null) {
      // the reactor has not yet enabled the dataset
      return false;
    }

    return reactorLastUpdateInstant.isAfter(lastUpdateInstant);
  }
}
