package com.bradania.android.sdk.api;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.Model.ServerInfo;
import com.bradania.android.sdk.Public.Model.UserLocation;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.util.SettingsStore;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit client of the SDK's servers; every call takes its full URL.
 */
public class ApiClient {

    /**
     * Every call but getUserLocation takes an absolute URL, which Retrofit uses in place of the
     * base URL.
     */
    public interface Service {
        @POST
        Call<ResponseBody> sendLogs(@Url String url, @Body RequestBody body);

        @GET
        Call<List<Server>> getServers(@Url String url);

        @GET
        Call<List<ServerInfo>> getServerList(@Url String url);

        @GET
        Call<Config> getConfig(@Url String url);

        /** The location of the device's IP address. */
        @GET("location")
        Call<UserLocation> getUserLocation();
    }

    private static ApiClient instance;

    public final Service service;

    private ApiClient() {
        // Retrofit refuses a base URL that does not end in "/". The relative path "location"
        // resolves beneath it.
        service = new Retrofit.Builder().baseUrl(SettingsStore.DEFAULT_SERVER_URL + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(Service.class);
    }

    /**
     * Built once, on first use. The base URL is the default one, not the server URL setting.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }
}
