/*
 * Reports bad search JSON as an error carrying the cause's message as argument.
 */
package io.melrozo.api.service.user;

import org.primeframework.mvc.ErrorException;

public class InvalidSearchJsonException extends ErrorException {
  public InvalidSearchJsonException(Exception e) {
    super("invalid-search-json-error", e, new Object[]{e.getMessage()});
  }
}
