/*
 * Holds app-wide constants, the shared server id, and helpers over one SharedPreferences file.
 * Objects are stored as Gson JSON strings and strings are stored as they are, both committed
 * synchronously. The device id is read from preferences and, when empty, taken from the platform's
 * ANDROID_ID and saved, so later calls return the stored value.
 */
package com.zentedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

public class Util {
    /**
     * Mutable and shared: set from server responses in AudioService, reset to "0" when that
     * service is destroyed, and sent with every URL request.
     */
    public static String server_id = "0";
    public static final String PREF_NAME_REMEMBER = "ENUMERATOR_REMEMBER";
    public static final String PREF_NAME = "ENUMERATOR_PREFERENCES";
    public static final int MODE = 0;

    public static final String AUDIO = "audio";
    public static final String HIGH = "high";
    public static final String LOW = "low";
    public static final String DEVICE_ID = "device_id";
    /**
     * Period of AudioService's server report in milliseconds: 180000 ms is 3 minutes.
     */
    public static final int TIME_INTERVAL = 180000;
    public static void writeObject(Context context, String key, Object object) {
        Gson gson = new Gson();
        String objStr = gson.toJson(object);
        getEditor(context).putString(key, objStr).commit();
    }

    /**
     * When the key is missing, defaultValue is what gets parsed; a null default gives null, any
     * other default is parsed as JSON into c.
     */
    public static <T> T readObject(Class<T> c, Context context, String key, String defaultValue) {
        String objStr = getPreferences(context).getString(key, defaultValue);
        Gson gson = new Gson();
        return objStr == null ? null : gson.fromJson(objStr, c);
    }

    public static void writeString(Context context, String key, String value) {
        getEditor(context).putString(key, value).commit();
    }

    public static String readString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static String getDeviceId(Context context){
        String val =  readString(context,DEVICE_ID,"");
        // An empty stored value counts as missing, so the ANDROID_ID is fetched and cached for
        // later calls.
        if(val.length() <=0){
           val = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
           writeString(context,DEVICE_ID,val);
        }
        Log.e("Value",val);
        return val;
    }
}
