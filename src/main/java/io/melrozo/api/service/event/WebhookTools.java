/*
 * Delivers an event to a webhook as one JSON POST, wrapping the event in an EventRequest and
 * applying the webhook's URL, certificate, basic-auth credentials, timeouts and headers. No
 * response body is read; the caller inspects the returned ClientResponse for the outcome.
 */
package io.melrozo.api.service.event;

import com.zalvono.rest.ClientResponse;
import com.zalvono.rest.JSONBodyHandler;
import com.zalvono.rest.RESTClient;

import io.melrozo.domain.Webhook;
import io.melrozo.domain.event.BaseEvent;
import io.melrozo.domain.event.EventRequest;

/**
 * Helper for calling a Webhook.
 */
public class WebhookTools {
  public static ClientResponse<Void, Void> call(BaseEvent event, Webhook webhook) {
    return new RESTClient<>(void.class, void.class)
        .url(webhook.url.toString())
        .bodyHandler(new JSONBodyHandler(new EventRequest(event)))
        .certificate(webhook.sslCertificate)
        .basicAuthorization(webhook.httpAuthenticationUsername, webhook.httpAuthenticationPassword)
        .connectTimeout(webhook.connectTimeout)
        .readTimeout(webhook.readTimeout)
        .headers(webhook.headers)
        .post()
        .go();
  }
}
