/*
 * Lets MyBatis store and read Webhook.WebhookData as JSON by giving the base JSON handler the
 * injected database ObjectMapper and the class to convert to.
 */
package io.melrozo.api.domain.mybatis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.zalvono.mybatis.BaseJSONTypeHandler;

import io.melrozo.domain.Webhook;

/**
 * MyBatis type handler for JSON.
 */
public class WebhookDataTypeHandler extends BaseJSONTypeHandler<Webhook.WebhookData> {
  @Inject
  public WebhookDataTypeHandler(@Named("DatabaseObjectMapper") ObjectMapper objectMapper) {
    super(objectMapper, Webhook.WebhookData.class);
  }
}
