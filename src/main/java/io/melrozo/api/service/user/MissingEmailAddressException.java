/*
 * Exception for a missing email address, passing one fixed string to ErrorException.
 */
package io.melrozo.api.service.user;

import org.primeframework.mvc.ErrorException;

public class MissingEmailAddressException extends ErrorException {

  public MissingEmailAddressException() {
    super("missing-email-address");
  }

}
