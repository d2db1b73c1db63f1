/*
 * Keeps the one OkHttp client behind every HttpClient call, so all calls share its dispatcher and
 * connection pool. shutdown stops this client and clears the singleton, and the next getInstance
 * then builds a new client.
 */
package pelvarix;

import android.content.Context;

import okhttp3.OkHttpClient;

/** Holds the one OkHttp client that every HttpClient call uses, until shutdown. */
public class AdSessionManager {
    private static AdSessionManager instance = null;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized AdSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdSessionManager();
        }
        return instance;
    }

    OkHttpClient getClient() {
        return client;
    }

    /** Ends the client's dispatcher and pooled connections; the next getInstance makes a new one. */
    public void shutdown() {
        // The singleton is cleared only if it is still this instance, so an old instance cannot
        // remove a newer one.
        synchronized (AdSessionManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // Stopping the executor and evicting connections affect only this client; a client made
        // later starts fresh.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
