/*
 * Carries the outcome of a reconcile step as one mutable bundle: the debugger, the identity
 * provider, the matched user and, when known, the external identifier. The fields are public and
 * are set only through the two constructors.
 */
package io.melrozo.api.service.authentication;

import io.melrozo.api.domain.ExternalIdentifier;
import io.melrozo.domain.User;
import io.melrozo.domain.provider.BaseIdentityProvider;

/**
 * This class is used to return objects belonging to the result of a reconcile operation.
 */
public class ReconcileResult {
  public BaseIdentityProviderAuthenticationService.Debugger debugger;

  public ExternalIdentifier externalIdentifier;

  public BaseIdentityProvider<?> identityProvider;

  public User user;

  public ReconcileResult(BaseIdentityProviderAuthenticationService.Debugger debugger, ExternalIdentifier externalIdentifier, BaseIdentityProvider<?> identityProvider, User user) {
    this.debugger = debugger;
    this.externalIdentifier = externalIdentifier;
    this.identityProvider = identityProvider;
    this.user = user;
  }

  /**
   * Leaves externalIdentifier null, so code reading a result built this way must allow for a
   * missing identifier.
   */
  public ReconcileResult(BaseIdentityProviderAuthenticationService.Debugger debugger, BaseIdentityProvider<?> identityProvider, User user) {
    this.debugger = debugger;
    this.identityProvider = identityProvider;
    this.user = user;
  }
}
