/*
 * Checks how DataCallback sorts replies into its hooks. An anonymous subclass records each hook
 * call in outcomes, and the tests call onResponse and onFailure directly with a null call to see
 * which hook runs and which toast shows.
 */
package com.zentedor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class DataCallbackTest {
    final List<String> outcomes = new ArrayList<>();

    DataCallback<JsonObject> callback(boolean noInternetMessage) {
        // Only the last argument varies between tests; it decides whether a failed call shows a
        // toast.
        return new DataCallback<JsonObject>(RuntimeEnvironment.getApplication(), true, noInternetMessage) {
            @Override
            protected void success(Response<JsonObject> response) {
                outcomes.add("success");
            }

            @Override
            protected void failure(Response<JsonObject> response) {
                outcomes.add("failure " + response.code());
            }

            @Override
            protected void failure(Throwable t) {
                outcomes.add("failure " + t.getMessage());
            }

            @Override
            public void clearLoader() {
                outcomes.add("clearLoader");
            }
        };
    }

    void reply(String json) {
        // Response.success always has code 200, so an error body reaches failure(Response) as
        // "failure 200".
        callback(false).onResponse(null, Response.success(new Gson().fromJson(json, JsonObject.class)));
    }

    @Test
    public void successfulRepliesAreSortedByTheirErrorField() {
        reply("{\"error\": true, \"code\": 400}");
        reply("{\"error\": true, \"code\": 101}");
        reply("{\"error\": false, \"server_id\": \"3\"}");
        reply("{\"server_id\": \"3\"}");
        // The replies map in order: error true with code 400 gives failure, error true with code
        // 101 gives clearLoader only, and error false or no error field at all gives success; none
        // shows a toast.
        assertEquals(List.of("failure 200", "clearLoader", "success", "success"), outcomes);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNon2xxReplyToastsItsCodeAndFails() {
        callback(false).onResponse(null, Response.error(503, ResponseBody.create(null, "")));
        // A non-2xx reply toasts its HTTP code and then calls failure(Response).
        assertEquals("ErrorCode:503", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("failure 503"), outcomes);
    }

    @Test
    public void aFailedCallToastsOnlyWhenAskedAndFails() {
        callback(false).onFailure(null, new IOException("refused"));
        assertNull(ShadowToast.getTextOfLatestToast());
        callback(true).onFailure(null, new IOException("timeout"));
        // Both failed calls reach failure(Throwable), but only the callback built with true shows
        // the toast.
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("failure refused", "failure timeout"), outcomes);
    }
}
