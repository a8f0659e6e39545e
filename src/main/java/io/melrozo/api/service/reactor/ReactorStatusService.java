/*
 * Contract for reading the reactor status and refreshing it from an instance health check.
 */
package io.melrozo.api.service.reactor;

import io.melrozo.api.domain.Instance;
import io.melrozo.domain.reactor.ReactorStatus;

import java.time.ZonedDateTime;

public interface ReactorStatusService {
  ReactorStatus retrieveStatus();

  void updateStatusWithHealthCheck(Instance instance, ReactorCore reactor, ZonedDateTime now);
}
