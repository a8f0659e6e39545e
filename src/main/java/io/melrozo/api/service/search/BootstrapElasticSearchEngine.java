/*
 * Creates the search index from the classpath resource /settings.json and, once creation returns
 * HTTP 200, applies the user mapping from /mappings/user.json. Both requests go through the
 * inherited request helper using whichever client getClient picks. That is either a client built
 * from the configured servers, which this class owns and closes, or one handed in by the caller,
 * which close leaves open. JSON bodies are read from the classpath as UTF-8 text.
 */
package io.melrozo.api.service.search;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.search.AbstractElasticSearchSearchEngine;
import com.zalvono.search.ElasticRestClientHelper;
import com.zalvono.search.SearchEngineIOException;
import com.zalvono.search.SearchEngineRequestFailedException;
import com.zalvono.search.client.CloseableTuple;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Elasticsearch index and its user mapping.
 */
public class BootstrapElasticSearchEngine extends AbstractElasticSearchSearchEngine implements Closeable {
  private static final Logger logger = LoggerFactory.getLogger(BootstrapElasticSearchEngine.class);

  private final RestClient client;

  private final String indexName;

  private final CloseableTuple tuple;

  /**
   * Uses the first configured index name, so an empty array throws ArrayIndexOutOfBoundsException.
   */
  public BootstrapElasticSearchEngine(ZalvonoConfiguration configuration) {
    this.client = null;
    this.indexName = configuration.searchIndexNames()[0];
    this.tuple = ElasticRestClientHelper.buildClient(Arrays.asList(configuration.searchServers()), true);
  }

  public BootstrapElasticSearchEngine(RestClient client, String indexName) {
    this.client = client;
    this.indexName = indexName;
    this.tuple = null;
  }

  @Override
  public void close() {
    if (tuple != null) {
      // A failure to close is only logged at debug level and is never propagated.
      try {
        tuple.close();
      } catch (IOException e) {
        logger.debug("Failed to close ElasticSearch RESTClient.");
      }
    }
  }

  /**
   * Any status other than 200 is returned to the caller with no mapping added. The indexName
   * argument is used only for logging, here and in addMapping.
   */
  public Response initializeIndex(String indexName) {
    try {
      Response response = request("PUT", "/%s", getJSONEntity("/settings.json"));
      if (response.getStatusLine().getStatusCode() == 200) {
        logger.info("Created MelroZo index [" + indexName + "] successfully");
        addMapping(indexName, "/mappings/user.json");
      }
      return response;
    } catch (IOException e) {
      throw new SearchEngineIOException(e);
    }
  }

  @Override
  protected RestClient getClient() {
    // Each constructor sets exactly one of client and tuple, so this returns whichever was
    // supplied.
    return client == null ? tuple.client : client;
  }

  @Override
  protected String getIndexName() {
    return indexName;
  }

  private void addMapping(String indexName, String mapping) throws IOException {
    Response response = request("PUT", "/%s/_mapping", getJSONEntity(mapping));
    // A non-200 mapping response is logged and then thrown, even though the index itself has
    // already been created.
    if (response.getStatusLine().getStatusCode() != 200) {
      logger.error("Your MelroZo Search Engine appears to be down. Unable to create mapping [{}] for the MelroZo " +
          "search index. HTTP Response Status Code [{}]", mapping, response.getStatusLine().getStatusCode());
      throw new SearchEngineRequestFailedException(response);
    }

    logger.info("Added mapping [{}] for index [{}] successfully", mapping, indexName);
  }

  private HttpEntity getJSONEntity(String resource) throws IOException {
    String json = load(resource);
    return new NStringEntity(json, ContentType.APPLICATION_JSON);
  }

  private String load(String name) throws IOException {
    // The leading slash makes the name resolve from the classpath root, and a missing resource
    // raises IllegalStateException rather than IOException.
    InputStream is = getClass().getResourceAsStream(name);
    if (is == null) {
      throw new IllegalStateException("Unable to load the [" + name + "] Elasticsearch configuration file.");
    }

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      String line;
      // Each line gets a trailing newline, so CRLF endings become LF and non-empty output always
      // ends with a newline.
      while ((line = reader.readLine()) != null) {
        sb.append(line).append('\n');
      }

      return sb.toString();
    } catch (IOException e) {
      throw new IOException("Unable to load the [" + name + "] Elasticsearch configuration file.", e);
    }
  }
}
