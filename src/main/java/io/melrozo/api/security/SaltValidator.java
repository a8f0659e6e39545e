/*
 * Checks that an identity's salt uses only the characters of its scheme's alphabet.
 */
package io.melrozo.api.security;

import io.melrozo.domain.SecureIdentity;

import java.util.regex.Pattern;

/**
 * Validates Secure Identity Salts
 */
public class SaltValidator {
  private static final Pattern BcryptSalt = Pattern.compile("^[0-9A-Za-z./]+=*$");
  private static final Pattern Salt = Pattern.compile("^[0-9A-Za-z+/]+=*$");

  public static boolean validate(SecureIdentity identity) {
    // Only the exact scheme name bcrypt picks the alphabet with '.' in place of '+'. A null or any
    // other scheme uses the other pattern, and an empty salt never matches either one.
    if (identity.encryptionScheme != null && identity.encryptionScheme.equals("bcrypt")) {
      return BcryptSalt.matcher(identity.salt).find();
    }
    return Salt.matcher(identity.salt).find();
  }
}
