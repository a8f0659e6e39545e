/*
 * Blocks injection until every configured Elasticsearch index exists, letting only the master node
 * create missing indexes while other nodes keep polling.
 */
package io.melrozo.api.service.search;

import com.google.inject.Inject;
import com.zalvono.search.SearchEngineNotConfiguredException;

import io.melrozo.api.configuration.MelroZoConfiguration;
import io.melrozo.api.service.system.NodeService;

/**
 * This allows us to have ES index initialization occur at startup.
 */
public class ElasticSearchIndexInitializer {

  @Inject
  public ElasticSearchIndexInitializer(ElasticsearchSearchEngine engine, MelroZoConfiguration configuration, NodeService nodeService) {
    if (configuration.searchEngineType().equals("elasticsearch")) {
      // Shared across all indexes, so the 121st one-second wait overall, about two minutes, throws
      // instead of each index getting its own limit.
      int count = 0;
      for (String indexName : configuration.searchIndexNames()) {
        while (engine.indexMissingFailHard(indexName)) {
          if (nodeService.isMaster()) {
            engine.initializeIndex(indexName);
          }
          sleep();
          count++;
          if (count > 120) {
            throw new SearchEngineNotConfiguredException();
          }
        }
      }
    }
  }

  private void sleep() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      // Interruption ends startup as an unchecked failure.
      throw new RuntimeException(e);
    }
  }
}
