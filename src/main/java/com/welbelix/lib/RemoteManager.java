package com.welbelix.lib;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.util.Map;

/**
 * Fetches the remote config, a JSON object whose "inReview" flag tells whether the app is in
 * review; while it is, no ads are shown.
 */
public class RemoteManager {
    /** Address of the remote config; nothing is fetched while it is null. */
    public static String configURL;

    private static RemoteManager manager;
    private volatile boolean review;

    public static synchronized RemoteManager sharedManager() {
        if (manager == null) {
            manager = new RemoteManager();
        }
        return manager;
    }

    /** False until a config was fetched. */
    public boolean inReview() {
        return review;
    }

    public void updateConfig() {
        if (configURL == null) {
            return;
        }
        new AsyncHttpClient().get(configURL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Map<String, Object> config = JsonHelper.toMap(new String(responseBody));
                if (config != null) {
                    review = Boolean.TRUE.equals(config.get("inReview"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
