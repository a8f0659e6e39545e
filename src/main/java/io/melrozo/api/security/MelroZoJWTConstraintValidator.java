package io.melrozo.api.security;

import io.melrozo.domain.Application;
import io.melrozo.jwt.domain.JWT;

import java.util.Arrays;
import java.util.List;

import org.primeframework.mvc.security.JWTConstraintsValidator;

/**
 * Implements the Prime MVC JWT constraints validator to validate required MelroZo roles in a JWT.
 */
public class MelroZoJWTConstraintValidator implements JWTConstraintsValidator {
  /**
   * allowedRoles must not be null. An empty array accepts any JWT, even one issued for another
   * application.
   */
  @Override
  public boolean validate(JWT jwt, String[] allowedRoles) {
    // If no roles are required, always succeed
    if (allowedRoles.length > 0) {
      // For MelroZo roles, ensure the application Id on the JWT is the MelroZo application
      String applicationId = jwt.getString("applicationId");
      // Calling equals on the constant makes a missing applicationId claim fail the check instead
      // of throwing.
      if (!Application.MELROZO_APP_ID.toString().equals(applicationId)) {
        return false;
      }

      // A missing roles claim rejects the JWT. Roles match by equals, so names must match exactly.
      List<?> roles = jwt.getList("roles");
      if (roles != null) {
        // Iterate over the allowed roles, and find any that match our list of roles from the JWT
        return Arrays.stream(allowedRoles).anyMatch(roles::contains);
      }

      return false;
    }

    return true;
  }
}
