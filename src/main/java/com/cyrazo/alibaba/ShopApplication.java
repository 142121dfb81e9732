package com.cyrazo.alibaba;

import android.app.Application;

import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;

/**
 * The API client keeps its token only in memory, so after a restart the saved session's token is
 * put back before any screen sends a request.
 */
public class ShopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity starts. A null token leaves requests without an
        // Authorization header.
        ApiClient.setAuthToken(new SessionManager(this).getToken());
    }
}
