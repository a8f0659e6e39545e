/*
 * Builds one shared Elasticsearch RestClient lazily from a comma-separated server list and hands
 * it out until it is closed or replaced. The list comes from the MELROZO_SEARCH_SERVERS
 * environment variable when set, otherwise from the configuration property with a localhost
 * default. get() checks every entry before building, so one bad entry fails the whole call and no
 * client is cached.
 */
package io.melrozo.api.service.search;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.search.ElasticRestClientHelper;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.RestClient;
import org.primeframework.mvc.ErrorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the RestClient for use by other classes in the MelroZo API service layer.
 */
public class ElasticSearchClientProvider implements Closeable {
  private static final Logger logger = LoggerFactory.getLogger(ElasticSearchClientProvider.class);

  private final ZalvonoConfiguration configuration;

  /**
   * Volatile so that the unlocked null check in get() sees a fully built client published by
   * another thread.
   */
  private volatile RestClient client;

  @Inject
  public ElasticSearchClientProvider(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void close() {
    if (client != null) {
      try {
        client.close();
      } catch (IOException e) {
        logger.debug("Failed to close ElasticSearch RESTClient.");
      }
    }
  }

  public RestClient get() {
    if (client == null) {
      synchronized (this) {
        // Rechecked under the lock so threads that raced past the first check still build only one
        // client.
        if (client == null) {
          String searchServersString = getSearchServersString();
          String[] servers = searchServersString.split(",\\s*");

          List<URI> uris = new ArrayList<>();

          //check if any of them are invalid and throw ErrorException if so.
          for (String server : servers) {
            try {
              URI uri = URI.create(server);
              uris.add(uri);
              // Only http and https pass; "localhost:9200" parses with scheme "localhost" and is
              // rejected, and an empty entry has no scheme.
              if (uri.getScheme() == null || (!uri.getScheme().equals("https") && !uri.getScheme().equals("http"))) {
                logger.error("  - The URL setting [" + searchServersString + "] contains an invalid URL [" + server + "]");
                throw new ErrorException("[SearchEngineInvalidConfiguration]");
              }
            } catch (IllegalArgumentException e) {
              logger.error("  - The URL setting [" + searchServersString + "] contains an invalid URL [" + server + "]");
              throw new ErrorException("[SearchEngineInvalidConfiguration]");
            }
          }

          if (uris.size() == 0) {
            throw new ErrorException("[SearchEngineMissingConfiguration]");
          }

          client = ElasticRestClientHelper.buildClient(uris, true);
        }
      }
    }
    return client;
  }

  public void set(RestClient client) {
    synchronized (this) {
      this.client = client;
    }
  }

  private String getSearchServersString() {
    String searchServers = System.getenv("MELROZO_SEARCH_SERVERS");
    if (searchServers != null) {
      return searchServers;
    }
    return configuration.getStringProperty("melrozo-app.search-servers", "http://localhost:9021");
  }
}
