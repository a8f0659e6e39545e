package io.melrozo.api.service.event;

/**
 * Indicates an exception occurred while encoding the event.
 */
public class EventEncodingException extends WebhookException {
  /**
   * The cause and args are passed unchanged to WebhookException.
   */
  public EventEncodingException(Throwable cause, Object... args) {
    super(cause, args);
  }
}
