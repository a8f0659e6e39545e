package io.melrozo.app.action;

import io.melrozo.app.service.FrontEndSupport;

import org.primeframework.mvc.action.result.annotation.Forward;

/**
 * Base class for actions that render pages that should not be stored in cache / shared caches.
 * This implies no-store.
 */
@Forward(code = "input", cacheControl = "no-store")
public abstract class NoStoreBaseAction extends BaseAction {
  /**
   * @param feSupport front end support
   */
  protected NoStoreBaseAction(FrontEndSupport feSupport) {
    // The constructor adds nothing beyond BaseAction. The no-store behaviour comes from the
    // Forward annotation.
    super(feSupport);
  }
}
