/*
 * Handles instance lifecycle calls: marking first-time setup done, marking setup complete or
 * incomplete, and activating the instance with the license server. Setup changes are written
 * through InstanceMapper and copied onto the Instance stored in the HTTP context under
 * InstanceManager.CONTEXT_KEY, so later code in the same request sees them. Both activation entry
 * points share activateWithType, which posts an ActivateRequest as JSON and records an error event
 * when the call fails.
 */
package io.melrozo.api.service.system;

import com.google.inject.Inject;
import com.zalvono.rest.ClientResponse;
import com.zalvono.rest.JSONBodyHandler;
import com.zalvono.rest.ProxyInfoSupplier;
import com.zalvono.rest.RESTClient;
import com.zalvono.support.service.guice.ProductVersionString;

import io.melrozo.api.configuration.MelroZoConfiguration;
import io.melrozo.api.domain.Instance;
import io.melrozo.api.domain.InstanceMapper;
import io.melrozo.app.domain.Acquisition;
import io.melrozo.domain.EventLog;
import io.melrozo.domain.EventLogType;
import io.melrozo.domain.User;
import io.melrozo.http.server.HTTPContext;

import java.util.UUID;

public class DefaultInstanceService implements InstanceService {
  private final MelroZoConfiguration configuration;

  private final HTTPContext context;

  private final InstanceManager instanceManager;

  private final InstanceMapper instanceMapper;

  private final String productVersion;

  private final ProxyInfoSupplier proxyInfoSupplier;

  @Inject
  public DefaultInstanceService(MelroZoConfiguration configuration,
                                HTTPContext context,
                                InstanceManager instanceManager,
                                InstanceMapper instanceMapper,
                                @ProductVersionString String productVersion,
                                ProxyInfoSupplier proxyInfoSupplier) {
    this.configuration = configuration;
    this.context = context;
    this.instanceManager = instanceManager;
    this.instanceMapper = instanceMapper;
    this.productVersion = productVersion;
    this.proxyInfoSupplier = proxyInfoSupplier;
  }

  @Override
  public boolean activate(User user, boolean addToNewsletter, Acquisition acquisition) {
    // A false result means an error event has already been logged for the failed call.
    return activateWithType(user, addToNewsletter, acquisition, ActivationType.SetupWizard);
  }

  @Override
  public void firstTimeSetupComplete() {
    // The instance is read with retrieveAndLock, flagged, saved with updateData, and only then
    // passed to instanceManager.updateStatus, so the status update works on the stored value.
    Instance instance = instanceMapper.retrieveAndLock();
    instance.firstTimeSetup.complete = true;
    instanceMapper.updateData(instance);
    instanceManager.updateStatus(instance);
  }

  @Override
  public void kickstartActivate() {
    // Kickstart sends no user, no newsletter opt-in and no acquisition data, and its boolean
    // result is dropped, so a failure shows only in the event log.
    activateWithType(null, false, null, ActivationType.Kickstart);
  }

  @Override
  public UUID setupComplete() {
    instanceMapper.setupComplete();
    Instance instance = (Instance) context.getAttribute(InstanceManager.CONTEXT_KEY);
    // The id is re-read from the mapper after setupComplete and copied onto the context instance,
    // and that id is returned.
    instance.id = instanceMapper.retrieve().id;
    instance.setupComplete = true;
    return instance.id;
  }

  @Override
  public void setupIncomplete() {
    instanceMapper.setupIncomplete();
    Instance instance = (Instance) context.getAttribute(InstanceManager.CONTEXT_KEY);
    instance.setupComplete = false;
  }

  private boolean activateWithType(User user, boolean addToNewsletter, Acquisition acquisition, ActivationType activationType) {
    UUID id = instanceMapper.retrieve().id;
    // A null user stays null in the request; otherwise the user goes through new
    // User(user).secure() before being sent.
    ActivateRequest request = new ActivateRequest(user == null ? null : new User(user).secure(), id, productVersion, addToNewsletter, acquisition, activationType);
    // Posts to licenseBaseURL plus /api/activate with a 7 second connect timeout, a 5 second read
    // timeout and a Connection: close header.
    ClientResponse<Void, Void> response = new RESTClient<>(Void.class, Void.class)
        .url(configuration.licenseBaseURL())
        .uri("/api/activate")
        .header("Connection", "close")
        .proxy(proxyInfoSupplier.get())
        .bodyHandler(new JSONBodyHandler(request))
        .readTimeout(5_000)
        .connectTimeout(7_000)
        .post()
        .go();

    if (response.wasSuccessful()) {
      return true;
    }

    String message = "Failed to activate instance with Id [" + id + "], status returned [" + response.status + "].";
    // The event carries the transport exception when one was raised; otherwise it holds only the
    // message with the returned status.
    if (response.exception != null) {
      EventLogHelper.create(new EventLog(EventLogType.Error, message, response.exception));
    } else {
      EventLogHelper.create(new EventLog(EventLogType.Error, message));
    }

    return false;
  }

  public enum ActivationType {
    SetupWizard,
    Kickstart
  }

  /**
   * The fields of this object form the JSON body of the activation POST.
   */
  public static class ActivateRequest {
    public final Acquisition acquisition;

    public final ActivationType activationType;

    public final boolean addToNewsletter;

    public final UUID instanceId;

    public final String productVersion;

    public final User user;

    public ActivateRequest(User user, UUID instanceId, String productVersion, boolean addToNewsletter, Acquisition acquisition, ActivationType activationType) {
      this.user = user;
      this.instanceId = instanceId;
      this.productVersion = productVersion;
      this.addToNewsletter = addToNewsletter;
      this.acquisition = acquisition;
      this.activationType = activationType;
    }
  }
}
