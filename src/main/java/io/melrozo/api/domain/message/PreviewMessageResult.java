package io.melrozo.api.domain.message;

import io.melrozo.domain.message.sms.SMSMessage;

/**
 * The SMS message starts as an empty instance, so it is never null unless reassigned.
 */
public class PreviewMessageResult extends BaseMessageResult {
  /**
   * If this is an SMS message, this is the SMS message that might have been sent.
   */
  public SMSMessage smsMessage = new SMSMessage();
}
