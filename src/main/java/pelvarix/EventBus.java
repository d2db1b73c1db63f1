/*
 * Keeps one process-wide map of objects that the in-read ad and the out-stream activity share,
 * keyed by request id or by a flag name. Each request's entry can be an EventListener that holds
 * its own named values, the media player among them. getMediaPlayer reads that player through the
 * request id. Every access is synchronized on the bus or on the entry.
 */
package pelvarix;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects that the in-read ad and the out-stream activity share: one entry per request id,
 * and flags such as the key that marks the activity as active.
 */
public class EventBus {
    /**
     * The key of the player inside an EventListener's values, not a key of the bus itself.
     */
    static final String MEDIA_PLAYER = "_vpon_in_read_media_player";

    private static EventBus instance = null;

    /**
     * Keys are request ids or flag names, and values are of any type, EventListener included.
     */
    private final Map<String, Object> entries = new HashMap<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized boolean has(String key) {
        return entries.containsKey(key);
    }

    public synchronized Object getEntry(String key) {
        return entries.get(key);
    }

    public synchronized void putEntry(String key, Object value) {
        entries.put(key, value);
    }

    /** The player kept in this request id's entry, or null. */
    public synchronized VideoPlayer getMediaPlayer(String id) {
        // Only an entry that is an EventListener can yield a player; any other entry, or a missing
        // one, gives null.
        Object entry = entries.get(id);
        if (entry instanceof EventListener) {
            return (VideoPlayer) ((EventListener) entry).get(MEDIA_PLAYER);
        }
        return null;
    }

    /**
     * Drops every entry without calling release on the EventListener entries.
     */
    public synchronized void clear() {
        entries.clear();
    }

    /** The shared objects of one request. */
    public class EventListener {
        private final Map<String, Object> values = new HashMap<>();

        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }

        public synchronized Object get(String key) {
            return values.get(key);
        }

        public synchronized boolean containsKey(String key) {
            return values.containsKey(key);
        }

        /** Releases the player held here and empties the entry. */
        public synchronized void release() {
            Object player = values.get(MEDIA_PLAYER);
            // Only a MediaPlayer is released; the values are cleared either way.
            if (player instanceof MediaPlayer) {
                ((MediaPlayer) player).release();
            }
            values.clear();
        }
    }
}
