package jp.co.gu3.storage;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

/**
 * Stored batches selected for sending, and their logs, oldest first.
 */
public class Records {
    final List<File> files;
    private final JSONArray jsonLogs;

    Records(List<File> files, JSONArray jsonLogs) {
        this.files = files;
        this.jsonLogs = jsonLogs;
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public JSONArray getJsonLogs() {
        return jsonLogs;
    }
}
