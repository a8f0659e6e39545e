package io.melrozo.app.primeframework;

import com.google.inject.Inject;
import com.zalvono.authentication.api.domain.AuthenticationKey;
import com.zalvono.authentication.api.service.AuthenticationKeyCache;
import com.zalvono.authentication.api.service.AuthenticationKeySecurityScheme;

import io.melrozo.api.domain.TenantRequest;
import io.melrozo.client.MelroZoClient;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.primeframework.mvc.action.ActionInvocationStore;
import org.primeframework.mvc.security.UnauthorizedException;

/**
 * Security scheme that enforces all API calls must happen using an API key.
 * <p>
 * This also overrides the super class in order to check for the tenant Id request header and, if it exists, compare it
 * to the tenant Id in the authentication key. If the tenant Id's don't match, an unauthorized exception will be thrown.
 * <p>
 * Finally, if the tenant Id request header exists, that value will be placed into the request attribute for the Tenant
 * API resource to read. Otherwise the tenant Id of the authentication key is used, if it has one.
 */
public class MelroZoAuthenticationKeySecurityScheme extends AuthenticationKeySecurityScheme {
  @Inject
  public MelroZoAuthenticationKeySecurityScheme(ActionInvocationStore store, HttpServletRequest request,
                                                   AuthenticationKeyCache cache) {
    super(store, request, cache);
  }

  @Override
  public void handle(String[] actions) {
    // The tenant checks below run only after the inherited handling returns without throwing.
    super.handle(actions);

    AuthenticationKey authenticationKey = getAuthenticationKey(authenticationKey());
    UUID headerTenantId = getTenantIdFromRequestHeader();

    // Ensure the tenant on the API key matches any tenant Id passed in the headers for this request (only applies to
    // keys that are bound to a tenant, since the tenant Id on global keys is null)
    if (authenticationKey.tenantId != null && headerTenantId != null && !authenticationKey.tenantId.equals(headerTenantId)) {
      throw new UnauthorizedException();
    }

    // If there is a request header, place it on the request attribute, otherwise fall back to the key's tenant
    if (headerTenantId != null) {
      // For a tenant-bound key the header already equals the key's tenant here. For a global key,
      // any well-formed header tenant is accepted.
      request.setAttribute(TenantRequest.KEY, headerTenantId);
    } else if (authenticationKey.tenantId != null) {
      // With neither a header nor a key tenant, no attribute is set.
      request.setAttribute(TenantRequest.KEY, authenticationKey.tenantId);
    }
  }

  /**
   * Returns null when the header is missing or unparseable.
   */
  private UUID getTenantIdFromRequestHeader() {
    String header = request.getHeader(MelroZoClient.TENANT_ID_HEADER);
    if (header == null) {
      return null;
    }

    try {
      return UUID.fromString(header);
    } catch (Exception e) {
      // A header that is not a valid UUID is treated as absent, so it never causes a rejection and
      // the key's tenant is used instead.
      return null;
    }
  }
}
