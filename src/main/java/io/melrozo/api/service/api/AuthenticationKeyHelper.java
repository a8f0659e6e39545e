/*
 * Makes sure an internal authentication key exists that may only POST to the cache reload
 * endpoint. createCacheReloaderKey scans all stored keys for metadata that flags one as the cache
 * reloader. Only when none is found does it store a new key and then ask the cache loader to load
 * keys.
 */
package io.melrozo.api.service.api;

import com.google.inject.Inject;
import com.zalvono.authentication.api.domain.AuthenticationKey;
import com.zalvono.authentication.api.domain.AuthenticationKeyMapper;
import com.zalvono.authentication.api.service.AuthenticationKeyCacheLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Used to create our cache reloader Authentication Key. This is just a specialized case of an API key.
 */

public class AuthenticationKeyHelper {
  private final AuthenticationKeyMapper authenticationKeyMapper;

  private final AuthenticationKeyCacheLoader cacheLoader;

  @Inject
  public AuthenticationKeyHelper(AuthenticationKeyMapper authenticationKeyMapper, AuthenticationKeyCacheLoader cacheLoader) {
    this.authenticationKeyMapper = authenticationKeyMapper;
    this.cacheLoader = cacheLoader;
  }

  public void createCacheReloaderKey() {
    Collection<AuthenticationKey> all = authenticationKeyMapper.retrieveAll();
    // Keys without metadata are filtered out first, so the attribute lookup never sees null
    // metadata. The flag value is cast to String, so it must be the string "true"; a non-String
    // value would throw ClassCastException.
    AuthenticationKey key = all.stream().filter(k -> k.metaData != null).filter(k -> k.metaData.attributes.containsKey("internalCacheReloader")).filter(k -> ((String) k.metaData.attributes.get("internalCacheReloader")).equals("true")).findFirst().orElse(null);
    if (key == null) {
      Map<String, Set<String>> endpoints = Collections.singletonMap("/api/cache/reload", Collections.singleton("POST"));
      AuthenticationKey.AuthenticationPermissions permissions = new AuthenticationKey.AuthenticationPermissions(endpoints);
      // The name is __internal_ followed by a random UUID's 32 hex digits with the dashes removed,
      // so each created key gets a fresh name.
      String keyName = "__internal_" + UUID.randomUUID().toString().replace("-", "");
      AuthenticationKey.AuthenticationMetaData metaData = new AuthenticationKey.AuthenticationMetaData();
      metaData.attributes.put("description", "Internal Use Only. [DistributedCacheNotifier]");
      metaData.attributes.put("internalCacheReloader", "true");
      AuthenticationKey authenticationKey = new AuthenticationKey(keyName, permissions, metaData);
      authenticationKeyMapper.create(authenticationKey);
      // Loading runs after the create so the cache includes the new key.
      cacheLoader.load();
    }
  }
}
