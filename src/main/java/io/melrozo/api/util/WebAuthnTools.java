package io.melrozo.api.util;

import com.zalvono.util.SecurityTools;

import java.util.Set;

/**
 * Tools for MelroZo to handle WebAuthn flows.
 *
 */
public class WebAuthnTools {
  /**
   * existingNames must not be null. If every four-character name is already taken, this loop never
   * returns.
   */
  public static String generateUniqueCredentialName(Set<String> existingNames) {
    // Generate random 4 character names until one is found that is not already in use
    while (true) {
      String generatedName = SecurityTools.secureRandomAlphaNumeric(4);
      if (!existingNames.contains(generatedName)) {
        return generatedName;
      }
    }
  }
}
