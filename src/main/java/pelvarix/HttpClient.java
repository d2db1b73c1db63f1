/*
 * Sends the SDK's HTTP GETs, building a Retrofit service on the shared OkHttp client for every
 * call. Each call passes the full URL, so the base URL only needs to be valid, and its callbacks
 * are posted to the main looper. requestAd sends to AdConfig.adServerUrl when that is set, and
 * adds the device facts, the ad unit id and any advertising id as query parameters. fetch sends a
 * plain GET with no query.
 */
package pelvarix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/** The SDK's HTTP calls, on the shared OkHttp client; callbacks arrive on the main thread. */
public class HttpClient {

    interface AdService {
        @GET
        Call<ResponseBody> get(@Url String url, @QueryMap Map<String, String> query);
    }

    private static AdService service(Context context, String url) {
        // Callbacks are posted to the main thread, so listeners may touch views directly.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(url).resolve("/"))
                .client(AdSessionManager.getInstance(context).getClient())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        mainThread.post(runnable);
                    }
                })
                .build()
                .create(AdService.class);
    }

    /** Asks the ad server (AdConfig.adServerUrl when set) for an ad of the unit, with the device facts. */
    public void requestAd(Context context, String url, String adUnitId, Callback<ResponseBody> callback) {
        String target = AdConfig.adServerUrl != null ? AdConfig.adServerUrl : url;
        // A copy, so the shared facts map is never changed by the keys added here.
        Map<String, String> query = new HashMap<>(AdResourceManager.getInstance(context).getDeviceFacts(context));
        query.put("adUnitId", adUnitId);
        String advertisingId = AdvertisingInfoProvider.getInstance().getAdvertisingId();
        // Left out entirely until AdvertisingInfoProvider.refresh has stored an id.
        if (advertisingId != null) {
            query.put("advertisingId", advertisingId);
        }
        service(context, target).get(target, query).enqueue(callback);
    }

    public void fetch(Context context, String url, Callback<ResponseBody> callback) {
        service(context, url).get(url, Collections.<String, String>emptyMap()).enqueue(callback);
    }
}
