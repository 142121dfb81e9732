package com.cyrazo.alibaba.data.remote;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client for the whole app. The token lives in a static field read by the
 * interceptor on every request, so setting it takes effect at once without rebuilding the client.
 */
public final class ApiClient {

    /**
     * This field is only read or written inside the synchronized getInstance.
     */
    private static ApiClient instance;
    /**
     * The field is volatile so that a token set on one thread is seen by the interceptor on
     * OkHttp's threads.
     */
    private static volatile String authToken;

    private final ApiService apiService;

    private ApiClient() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Laravel answers errors as JSON only when the request asks for JSON.
                    Request.Builder builder = chain.request().newBuilder()
                            .header("Accept", "application/json");
                    // The token is read once into a local, so a token cleared meanwhile cannot
                    // differ between the check and the header.
                    String token = authToken;
                    if (token != null && !token.isEmpty()) {
                        builder.header("Authorization", "Bearer " + token);
                    }
                    return chain.proceed(builder.build());
                })
                .build();

        // Callbacks are posted to the main looper, because every screen touches its views from
        // them.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConstants.BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * The client is built lazily on first use. The method is synchronized so two threads cannot
     * each build one.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Null or empty clears the token, so later requests go without the Authorization header.
     */
    public static void setAuthToken(@Nullable String token) {
        authToken = token;
    }
}
