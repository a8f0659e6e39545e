package io.melrozo.api.service.support;

import com.zalvono.error.Errors;

import java.util.UUID;

/**
 * Manages MelroZo support for this instance.
 *
 * Manages support by either activating or deactivating support. When support is activated, the support Id is stored on the instance.
 */
public interface SupportService {

  /**
   * Activate MelroZo support with a Support Id.
   *
   * @param id ID to activate.
   */
  void activate(UUID id);

  /**
   * Deactivates MelroZo support.
   */
  void deactivate();

  /**
   * Opens a support ticket.
   *
   * The support Id is appended to the message of the ticket.
   *
   * @param supportId The support Id to include in the ticket.
   * @param name The user's name of the who is to receive support.
   * @param email The user's email of who is to receive support.
   * @param subject The subject of the support request.
   * @param message The message of the support request.
   * @return True if the request was successfully submitted.
   */
  boolean openTicket(UUID supportId, String name, String email, String subject, String message);

  /**
   * Validates the Support request.
   *
   * @param name The user's name of the who is to receive support.
   * @param email The user's email of who is to receive support.
   * @param subject The subject of the support request.
   * @param message The message of the support request.
   * @return The validation errors.
   */
  Errors validate(String name, String email, String subject, String message);

  /**
   * Verifies the provided support Id with the licensing server.
   *
   * @param id ID to verify.
   * @return True if the support Id was verified.
   */
  boolean verifySupportId(UUID id);
}
