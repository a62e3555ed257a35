/*
 * Deduplicates downloads by keying each request on its URL and target path. A second request for
 * the same pair attaches its listener to the running DownloadTask instead of starting another. One
 * internal listener per task fans every event out to all listeners under that key. On completion
 * both maps drop the key, so a later request starts fresh.
 */
package app.state;

import app.log2.Logger;
import app.task.DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    public Map<String, DownloadTask> downloads = new HashMap<>();
    public Map<String, List<DownloadTask.DownloadListener>> listeners = new HashMap<>();
    public static DownloadManager instance;

    public DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public final void addListener(String url, DownloadTask.DownloadListener listener) {
        if (listener == null)
            return;

        if (!listeners.containsKey(url))
            listeners.put(url, new ArrayList<DownloadTask.DownloadListener>());

        listeners.get(url).add(listener);
    }

    public void download(String url, String path, final DownloadTask.DownloadListener listener) {
        // The key combines both inputs: url "a" and path "b" give "a_b", so the same URL saved to
        // two paths downloads twice.
        final String key = url + "_" + path;

        if (downloads.containsKey(key)) {
            Logger.log("DownloadManager", "skip duplicate download");

            // A joining listener gets its own onStart right away, since it joins a task that is
            // already in progress.
            if (listener != null) {
                listener.onStart();
                addListener(key, listener);
            }

            return;
        }

        DownloadTask download = new DownloadTask();
        download.setPath(path);
        download.setListener(new DownloadTask.DownloadListener() {
            @Override
            public void onStart() {
                for (DownloadTask.DownloadListener l: findListeners(key)) {
                    l.onStart();
                }
            }

            @Override
            public void onProgress(float percent) {
                for (DownloadTask.DownloadListener l: findListeners(key)) {
                    l.onProgress(percent);
                }
            }

            @Override
            public void onComplete(String path) {
                for (DownloadTask.DownloadListener l: findListeners(key)) {
                    l.onComplete(path);
                }
                // Both entries are removed after notifying, which frees the key for a new download
                // of the same URL and path.
                downloads.remove(key);
                listeners.remove(key);
            }
        });
        download.execute(url);
        downloads.put(key, download);

        // add initial listener
        if (listener != null)
            addListener(key, listener);
    }

    /**
     * Returns the live registered list, or a new empty list when the key has none, so callers can
     * iterate without a null check.
     */
    public final List<DownloadTask.DownloadListener> findListeners(String key) {
        if (listeners.containsKey(key))
            return listeners.get(key);
        return new ArrayList<>();
    }
}
