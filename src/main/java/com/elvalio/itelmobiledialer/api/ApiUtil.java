package com.elvalio.itelmobiledialer.api;

import android.content.Context;

import com.elvalio.api.fileApi.ApiConfig;
import com.elvalio.api.fileApi.FileApi;
import com.elvalio.itelmobiledialer.network.ProfileManager;

/** Points the file API (which MessageSender uploads and downloads through) at the server, as this user. */
public final class ApiUtil {
    private static Context context;

    private ApiUtil() {
    }

    public static void configureApi(Context appContext) {
        context = appContext.getApplicationContext();
        configureApi(ProfileManager.uploadDownloadUrl.replace(ProfileManager.uploadDownloadPath, "/"));
    }

    /** baseUrl is the server's root; the file paths are added to it. */
    public static void configureApi(String baseUrl) {
        if (context == null) return;
        FileApi.init(context);
        ApiConfig.ApiConfigBuilder builder = new ApiConfig.ApiConfigBuilder();
        builder.url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        builder.userName = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", "");
        builder.password = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("password", "");
        FileApi.configure(builder.build());
    }
}
