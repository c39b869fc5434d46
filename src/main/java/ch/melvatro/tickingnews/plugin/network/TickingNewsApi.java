/*
 * Builds and caches one Retrofit service for the stored API endpoint, and adds language and device
 * headers to every request. The first successful getService call fixes the endpoint and device id
 * for the rest of the process. While no endpoint is stored, it returns null and tries again on the
 * next call. Requests go through an OkHttp client with one-minute timeouts and use the shared Gson
 * setup.
 */
package ch.melvatro.tickingnews.plugin.network;

import android.content.Context;

import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.util.GsonUtil;

import com.squareup.okhttp.OkHttpClient;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class TickingNewsApi {

    private static TickingNewsService service;

    public static TickingNewsService getService(Context context) {
        if (service == null) {
            TickingNewsPreferences preferences = new TickingNewsPreferences(context);
            String apiEndpoint = preferences.getApiEndpoint();
            // Nothing is cached in this case, so a call made after the endpoint is stored will
            // build the service.
            if (apiEndpoint == null) {
                return null;
            }

            // The device id is read once and captured. The locale is read per request, so a
            // language change takes effect without a rebuild.
            final String device = preferences.getDeviceUuid();

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(apiEndpoint)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Accept-Language", Locale.getDefault().toString());
                            request.addHeader("X-Ticking-News-Device", device);
                        }
                    })
                    .setClient(new OkClient(getOkHttpClient()))
                    .setConverter(new GsonConverter(GsonUtil.create()));
            service = builder.build().create(TickingNewsService.class);

        }

        return service;
    }

    private static OkHttpClient getOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        // The connect and read phases each get one minute before the call fails.
        client.setConnectTimeout(1, TimeUnit.MINUTES);
        client.setReadTimeout(1, TimeUnit.MINUTES);
        return client;
    }
}
