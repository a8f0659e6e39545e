/*
 * Declares how an identity provider login is started: a type tag, a validate step that resolves
 * application and tenant, and start, which may throw UnauthenticatedException.
 */
package io.melrozo.api.service.authentication;

import io.melrozo.api.service.BaseValidationResult;
import io.melrozo.domain.Application;
import io.melrozo.domain.Tenant;
import io.melrozo.domain.api.identityProvider.IdentityProviderStartLoginRequest;

import org.primeframework.mvc.security.UnauthenticatedException;

public interface IdentityProviderStartService {
  AuthenticationType authenticationType();

  StartResult start(IdentityProviderStartLoginRequest request) throws UnauthenticatedException;

  ValidationResult validate(Tenant tenant, IdentityProviderStartLoginRequest request);

  /**
   * Carries the resolved application and tenant alongside the base validation outcome.
   */
  class ValidationResult extends BaseValidationResult {
    public Application application;
    public Tenant tenant;
  }
}
