/*
 * Carries a theme UUID, set by the constructor and publicly reassignable.
 */
package io.melrozo.app.primeframework;

import java.util.UUID;

public class ThemedErrorAction {

  public UUID themeId;

  public ThemedErrorAction(UUID themeId) {
    this.themeId = themeId;
  }
}
