/*
 * Builds the browser redirect URL that starts an OpenID Connect authorization-code login,
 * appending query parameters to the provider's authorization endpoint; it keeps no state.
 */
package io.melrozo.app.service.identityProvider;

import com.google.inject.Inject;

import io.melrozo.domain.provider.BaseIdentityProvider;
import io.melrozo.domain.provider.OpenIdConnectIdentityProvider;

import org.primeframework.mvc.util.QueryStringBuilder;

public class OpenIDConnectIdentityProviderFrontendService implements IdentityProviderFrontendService {

    @Inject
    public OpenIDConnectIdentityProviderFrontendService() {
    }

    /**
     * The incoming client_id identifies the calling application; the provider's own client id and
     * scope are looked up from it rather than sent as given.
     */
    @Override
    public String buildRedirectURI(BaseIdentityProvider<?> identityProvider, String melroZoURI, String loginId, String client_id, String state) {
        // Callers must pass an OpenIdConnectIdentityProvider; any other subtype fails here with
        // ClassCastException.
        OpenIdConnectIdentityProvider openIdProvider = (OpenIdConnectIdentityProvider) identityProvider;
        // response_type "code" asks the provider to send an authorization code to melroZoURI's
        // /oauth2/callback, and state is passed through unchanged for that callback.
        QueryStringBuilder builder = QueryStringBuilder.builder(openIdProvider.oauth2.authorization_endpoint.toString())
            .with("client_id", openIdProvider.lookupClientId(client_id))
            .with("login_hint", loginId)
            .with("redirect_uri", melroZoURI + "/oauth2/callback")
            .with("response_type", "code")
            .with("scope", openIdProvider.lookupScope(client_id))
            .with("state", state);

        // Returns the endpoint with these six parameters attached.
        return builder.build();
    }
}
