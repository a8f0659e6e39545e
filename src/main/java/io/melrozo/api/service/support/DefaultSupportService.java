/*
 * Manages support for this instance. activate and deactivate each run in a transaction that sets
 * or clears the support Id on the single Instance record. openTicket sends a JSON POST to a help
 * desk, with the requester, subject and comment nested inside a request object and the support Id
 * appended to the message. validate separately checks that the four ticket fields are not blank,
 * and verifySupportId asks a licensing service whether an Id is valid.
 */
package io.melrozo.api.service.support;

import com.google.inject.Inject;
import com.zalvono.error.Errors;
import com.zalvono.rest.ClientResponse;
import com.zalvono.rest.JSONBodyHandler;
import com.zalvono.rest.RESTClient;
import com.zalvono.validator.Validator;

import io.melrozo.api.domain.Instance;
import io.melrozo.api.domain.InstanceMapper;

import java.util.UUID;

import org.mybatis.guice.transactional.Transactional;

/**
 * Handles support tickets.
 */
public class DefaultSupportService implements SupportService {
  /**
   * Places the message first, then blank lines, a rule line and the Id. For example, message "Hi"
   * and Id abc give "Hi", three newlines, the rule, a newline, then "Support Id: abc".
   */
  private static final String SUPPORT_MESSAGE_TEMPLATE = "%s\n\n\n__________________________________________________________\nSupport Id: %s\n";

  private final InstanceMapper instanceMapper;

  @Inject
  public DefaultSupportService(InstanceMapper instanceMapper) {
    this.instanceMapper = instanceMapper;
  }

  @Override
  @Transactional
  public void activate(UUID supportId) {
    // Reading, changing and updating inside one transaction keeps the record's other fields as
    // stored.
    Instance instance = instanceMapper.retrieve();
    instance.supportId = supportId;
    instanceMapper.update(instance);
  }

  @Override
  @Transactional
  public void deactivate() {
    Instance instance = instanceMapper.retrieve();
    instance.supportId = null;
    instanceMapper.update(instance);
  }

  @Override
  public boolean openTicket(UUID supportId, String name, String email, String subject, String message) {
    ClientResponse<Void, Void> response = new RESTClient<>(void.class, void.class)
        .url("https://helpdesk.example/api/v2/requests.json")
        .bodyHandler(new JSONBodyHandler(new ZendeskRequest(name, email, subject, String.format(SUPPORT_MESSAGE_TEMPLATE, message, supportId))))
        .post()
        .go();

    // Only status 201 counts as success, so any other status, including 200, returns false.
    return response.status == 201;
  }

  @Override
  public Errors validate(String name, String email, String subject, String message) {
    return new Validator()
        .notBlank(name, "name")
        .notBlank(email, "email")
        .notBlank(subject, "subject")
        .notBlank(message, "message")
        .done();
  }

  @Override
  public boolean verifySupportId(UUID supportId) {
    // The Id is added as a URL path segment, and any successful status counts as verified.
    ClientResponse<Void, Void> response = new RESTClient<>(void.class, void.class)
        .url("https://licensing.example/api/support/verify")
        .urlSegment(supportId)
        .get()
        .go();

    return response.wasSuccessful();
  }

  /**
   * Serializes as {request: {comment: {body}, requester: {name, email}, subject}}, the body posted
   * to the help desk.
   */
  public static class ZendeskRequest {
    public ZendeskRequest.Request request;

    public ZendeskRequest(String name, String email, String subject, String message) {
      this.request = new ZendeskRequest.Request(name, email, subject, message);
    }

    public static class Request {
      public ZendeskRequest.Request.Comment comment;

      public ZendeskRequest.Request.Requester requester;

      public String subject;

      public Request(String name, String email, String subject, String message) {
        this.comment = new ZendeskRequest.Request.Comment(message);
        this.requester = new ZendeskRequest.Request.Requester(name, email);
        this.subject = subject;
      }

      public static class Comment {
        public String body;

        public Comment(String message) {
          this.body = message;
        }
      }

      public static class Requester {
        public String email;

        public String name;

        public Requester(String name, String email) {
          this.name = name;
          this.email = email;
        }
      }
    }
  }
}
