package com.cyrazo.alibaba.data.notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.model.ApiMessageResponse;
import com.cyrazo.alibaba.request.NotificationDeviceTokenRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the API's record of this device's push token in step with the session: registered after
 * login, removed before logout. Both calls need the session's bearer token, so they only run while
 * a session is saved.
 */
public final class FirebaseTokenSyncManager {

    /**
     * There are only static helpers, so no instances are made.
     */
    private FirebaseTokenSyncManager() {}

    /**
     * Sends the current push token to the API. Failures are ignored: the next login registers the
     * token again.
     */
    public static void registerCurrentToken(@NonNull Context context) {
        // Without a saved session there is no bearer token for the call, so nothing is sent.
        if (!new SessionManager(context).hasToken()) {
            return;
        }
        // getToken is asynchronous. The listener runs once the push token is known or fetching it
        // has failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || isBlank(task.getResult())) {
                return;
            }
            ApiClient.getInstance().getApiService()
                    .registerDeviceToken(new NotificationDeviceTokenRequest(task.getResult()))
                    .enqueue(new Callback<ApiMessageResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<ApiMessageResponse> call, @NonNull Response<ApiMessageResponse> response) {
                        }

                        @Override
                        public void onFailure(@NonNull Call<ApiMessageResponse> call, @NonNull Throwable t) {
                        }
                    });
        });
    }

    /**
     * Removes the push token from the API, then runs the action once, whether the token could be
     * had and the request succeeded or not, so a logout never gets stuck on this step.
     */
    public static void unregisterThen(@NonNull Context context, @NonNull Runnable action) {
        // The early exits and both Retrofit callbacks all call runOnce. The flag makes sure the
        // action runs only once, even if more than one of these paths is reached.
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable runOnce = () -> {
            if (done.compareAndSet(false, true)) {
                action.run();
            }
        };
        // With no session there is nothing to remove, so the action runs at once, on the caller's
        // thread.
        if (!new SessionManager(context).hasToken()) {
            runOnce.run();
            return;
        }
        // From here on, the action runs later, from this listener or a Retrofit callback. Callers
        // must not count on it having run when this method returns.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || isBlank(task.getResult())) {
                runOnce.run();
                return;
            }
            ApiClient.getInstance().getApiService()
                    .unregisterDeviceToken(new NotificationDeviceTokenRequest(task.getResult()))
                    .enqueue(new Callback<ApiMessageResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<ApiMessageResponse> call, @NonNull Response<ApiMessageResponse> response) {
                            // This runs for any HTTP status, error codes included, so the logout
                            // goes on either way.
                            runOnce.run();
                        }

                        @Override
                        public void onFailure(@NonNull Call<ApiMessageResponse> call, @NonNull Throwable t) {
                            runOnce.run();
                        }
                    });
        });
    }

    /**
     * Null, empty and whitespace-only values all count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
