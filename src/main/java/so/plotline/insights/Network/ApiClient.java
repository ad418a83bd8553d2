package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import so.plotline.insights.Plotline;

/**
 * Builds the Retrofit clients on the endpoint that Plotline holds. A client is rebuilt whenever the
 * endpoint has changed since it was built, so every call goes to the endpoint set last.
 */
public class ApiClient {

    /**
     * Media type given to every String body the converter sends.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // PlotlineApi takes its bodies as JSON text; this sends such a String as it is.
    private static final Converter.Factory jsonStringConverter = new Converter.Factory() {
        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // Returning null tells Retrofit this factory does not handle the type. Only String
            // bodies are turned into request bodies here.
            if (type != String.class) {
                return null;
            }
            return (Converter<String, RequestBody>) value -> RequestBody.create(JSON, value);
        }
    };

    // Replies are handled on the main thread, as the callers expect. Retrofit does this by itself
    // only when it detects the Dalvik VM, so it is set here for every runtime.
    private static final Executor mainThreadExecutor = command -> new Handler(Looper.getMainLooper()).post(command);

    private static Retrofit retrofit = null;
    private static String retrofitEndpoint = null;
    private static Retrofit secondaryRetrofit = null;
    private static String secondaryEndpoint = null;

    /**
     * Synchronized so that two threads asking at once do not each build a client for the same
     * endpoint.
     */
    public static synchronized Retrofit getRetrofit() {
        String endpoint = Plotline.getInstance().getEndpoint();
        // Endpoints are compared by value, so setting the same URL text again keeps the existing
        // client.
        if (retrofit == null || !endpoint.equals(retrofitEndpoint)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            // Retrofit rejects a base URL whose path does not end in '/'. The relative paths in
            // PlotlineApi resolve against it.
            retrofit = new Retrofit.Builder()
                    .baseUrl(endpoint)
                    .client(client)
                    .callbackExecutor(mainThreadExecutor)
                    .addConverterFactory(jsonStringConverter)
                    .build();
            // Recorded only after build returned. An endpoint Retrofit rejects therefore throws on
            // every call instead of being taken as built.
            retrofitEndpoint = endpoint;
        }
        return retrofit;
    }

    /**
     * The client for page capture and the other test-user calls; it carries screenshots, so it
     * waits longer than the main client.
     */
    public static synchronized Retrofit getSecondaryRetrofit() {
        String endpoint = Plotline.getInstance().getEndpoint();
        if (secondaryRetrofit == null || !endpoint.equals(secondaryEndpoint)) {
            // Connect and read wait 60 s and write waits 120 s, against 30 s each on the main
            // client, since screenshot bodies take long to send.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            secondaryRetrofit = new Retrofit.Builder()
                    .baseUrl(endpoint)
                    .client(client)
                    .callbackExecutor(mainThreadExecutor)
                    .addConverterFactory(jsonStringConverter)
                    .build();
            secondaryEndpoint = endpoint;
        }
        return secondaryRetrofit;
    }
}
