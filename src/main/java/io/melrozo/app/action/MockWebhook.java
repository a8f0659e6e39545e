/*
 * Receives webhook calls and logs each POSTed JSON body, pretty-printed, at info level. GET and
 * POST both return "success", including when the body cannot be serialized.
 */
package io.melrozo.app.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Inject;

import io.melrozo.app.service.FrontEndSupport;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.content.json.annotation.JSONRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action accepts and logs webhook requests as a debugging tool.
 */
@Action
@Status
public class MockWebhook extends BaseAction {
  private static final Logger logger = LoggerFactory.getLogger(MockWebhook.class);

  private final ObjectMapper objectMapper;

  /**
   * Filled from the JSON request body before post() runs; any JSON shape is accepted.
   */
  @JSONRequest
  public Object request;

  @Inject
  protected MockWebhook(FrontEndSupport baseSupport, ObjectMapper objectMapper) {
    super(baseSupport);
    this.objectMapper = objectMapper;
  }

  public String get() {
    return "success";
  }

  public String post() {
    try {
      // Indentation is set on a derived ObjectWriter, so the injected mapper's shared settings
      // stay unchanged.
      String asJSON = objectMapper.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(request);
      logger.info("Event\n{}\n", asJSON);
    } catch (JsonProcessingException e) {
      // The failure is only logged, so the sender still gets the same "success" result.
      logger.info("Event received but couldn't process the JSON.", e);
    }

    return "success";
  }
}
