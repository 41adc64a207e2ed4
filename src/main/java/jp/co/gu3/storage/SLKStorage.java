package jp.co.gu3.storage;

import org.json.JSONArray;

/**
 * Logs waiting to be sent, kept per tag pattern in the batches they were inserted in.
 */
public interface SLKStorage {
    void insert(String tagPattern, JSONArray logs);

    /**
     * The oldest limit batches.
     */
    Records select(String tagPattern, int limit);

    /**
     * The number of logs stored.
     */
    long getCount(String tagPattern);

    void delete(Records records, String tagPattern);

    void clear();
}
