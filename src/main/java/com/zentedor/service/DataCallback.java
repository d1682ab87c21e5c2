/*
 * Adapts Retrofit's callback into one success hook and two failure hooks for subclasses.
 * HTTP-successful bodies are checked as a JSON object, either directly or after Gson conversion,
 * for an error flag. A true flag with code 101 calls clearLoader, other true flags call failure,
 * and everything else calls success. HTTP errors and transport failures show a toast before their
 * failure hook runs.
 */
package com.zentedor.service;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class DataCallback<T> implements Callback<T> {
	private Context context;
	private boolean showNoInternetMessage = true;
	private boolean handleLogin;
	protected abstract void success(Response<T> response);
	protected abstract void failure(Response<T> response);
	protected abstract void failure(Throwable t);

	public DataCallback(Context context, boolean handleLogin) {
		this.context = context;
		this.handleLogin = handleLogin;
	}

	public DataCallback(Context context, boolean handleLogin, boolean showNoInternetMessage) {
		this.context = context;
		this.handleLogin = handleLogin;
		this.showNoInternetMessage = showNoInternetMessage;
	}

	public DataCallback(Context context) {
		this(context, true);
	}

	public void onResponse(Call<T> call, Response<T> response) {
		if (response.isSuccessful()) {
			T body = response.body();
			if (body instanceof JsonObject) {
				JsonObject jsonObject = (JsonObject) body;
				handleResponse(response, jsonObject);
			} else {
				Gson gson = new Gson();
				// Bodies that are not JsonObject are serialized by Gson, so a list body becomes a
				// JsonArray and goes straight to success without any error check.
				JsonElement element = gson.toJsonTree(body);
				if (element.isJsonObject()){
					handleResponse(response, element.getAsJsonObject());
				} else {
					success(response);
				}

			}
		} else {
			Toast.makeText(context, "ErrorCode:" + response.code(), Toast.LENGTH_LONG).show();
			failure(response);
		}
	}
	private void handleResponse(Response<T> response,JsonObject jsonObject){
		JsonElement errorObj = jsonObject.get("error");
		// A missing error field counts as success, and only a true value leads on to the code
		// check.
		if (errorObj != null && errorObj.getAsBoolean()) {
			JsonElement code = jsonObject.get("code");
			// error code 101 only clears the loader instead of reporting a failure
			if (code != null && code.getAsInt() == 101){
				clearLoader();
			} else {
				failure(response);
			}
		} else {
			success(response);
		}
	}
	/**
	 * Prints the throwable and its cause, shows the toast unless the three-argument constructor
	 * turned it off, and then always calls failure(Throwable).
	 */
	public void onFailure(Call<T> call, Throwable t) {
		t.printStackTrace();
		if (t.getCause() != null) {
			t.getCause().printStackTrace();
		}
		if (showNoInternetMessage){
			Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
		}

		failure(t);
	}

	/**
	 * These are empty hooks, and subclasses override clearLoader() to react to code 101; this
	 * class never calls the overload that takes a response.
	 */
	public void clearLoader(){}

	public void clearLoader(Response<T> response){}

}
