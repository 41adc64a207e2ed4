/*
 * Persists log batches as files under SendLogKit in the app's files directory, one folder per
 * encoded tag pattern and one JSON array file per insert. Each file is named by a zero-padded
 * millisecond counter, so name order is insertion order. select reads the oldest files and joins
 * their arrays into one Records, and delete removes exactly those files once they are sent.
 * getCount re-reads everything. The file-touching methods lock on the instance, so separate
 * instances over the same folder do not lock each other.
 */
package jp.co.gu3.storage;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.gu3.SLKDebug;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps each inserted batch as one file in the app's files directory, one folder per tag pattern,
 * so logs not yet sent survive a restart.
 */
public class SLKFileStorage implements SLKStorage {
    private final File root;
    /**
     * Last file name used; it keeps names strictly increasing within this instance even when two
     * inserts fall in one millisecond or the clock steps back.
     */
    private long lastName;

    public SLKFileStorage(Context context) {
        this.root = new File(context.getFilesDir(), "SendLogKit");
    }

    private File directory(String tagPattern) {
        try {
            // Encoding keeps a character such as / from splitting a pattern into nested folders;
            // letters, dots and * pass through, so game.** stays game.**.
            return new File(root, URLEncoder.encode(tagPattern, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Oldest first: file names grow with the time of insertion.
     */
    private static List<File> files(File directory) {
        File[] files = directory.listFiles();
        // listFiles gives null when the folder does not exist yet, and that is read as no files.
        List<File> list = new ArrayList<File>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
        // File compares by path, and within one folder that means by name; padding to 20 digits
        // makes name order numeric, so ...0999.json sorts before ...1000.json.
        Collections.sort(list);
        return list;
    }

    @Override
    public synchronized void insert(String tagPattern, JSONArray logs) {
        File directory = directory(tagPattern);
        directory.mkdirs();
        // Example: two inserts in millisecond 1000 get the names 1000 and 1001.
        lastName = Math.max(System.currentTimeMillis(), lastName + 1);
        File file = new File(directory, String.format(Locale.US, "%020d.json", lastName));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(logs.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is logged and not rethrown, so the caller cannot tell that the batch
            // was not stored.
            SLKDebug.e(e.toString());
        }
    }

    @Override
    public synchronized Records select(String tagPattern, int limit) {
        List<File> all = files(directory(tagPattern));
        // Copied out of subList so Records holds its own list; a limit above the file count takes
        // every file.
        List<File> selected = new ArrayList<File>(all.subList(0, Math.min(limit, all.size())));
        JSONArray logs = new JSONArray();
        for (File file : selected) {
            try {
                JSONArray batch = new JSONArray(read(file));
                for (int i = 0; i < batch.length(); i++) {
                    logs.put(batch.get(i));
                }
            } catch (IOException | JSONException e) {
                // An unreadable file adds no logs but stays in selected, so a delete after a
                // successful send removes it too.
                SLKDebug.e("Unreadable log file " + file + ": " + e);
            }
        }
        return new Records(selected, logs);
    }

    private static String read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    @Override
    public long getCount(String tagPattern) {
        // Counts logs, not files; each call reads and parses every stored batch.
        return select(tagPattern, Integer.MAX_VALUE).getJsonLogs().length();
    }

    @Override
    public synchronized void delete(Records records, String tagPattern) {
        // Deletes the File list fixed at select time, so batches inserted after that select are
        // kept.
        for (File file : records.files) {
            file.delete();
        }
    }

    @Override
    public synchronized void clear() {
        // Empties every pattern folder but leaves the folders themselves in place.
        for (File directory : files(root)) {
            for (File file : files(directory)) {
                file.delete();
            }
        }
    }
}
