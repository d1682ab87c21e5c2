/*
 * Main screen with three buttons: watch the high or low video stream, or toggle audio playback.
 * Each choice first stops a running AudioService, then asks the server for the stream URLs of that
 * type. The response decides whether a video player activity opens or AudioService is started with
 * the audio URL. Whether audio is playing is found by scanning the system's running services, and
 * while the service runs the listen button shows a pause icon. A progress dialog covers each
 * network request.
 */
package com.zentedor;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.zentedor.exoplayer.PlayerActivity;
import com.zentedor.service.AppService;
import com.zentedor.service.DataCallback;
import com.zentedor.service.ServiceLoader;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout relativeLayout;
    Button btn_listen_audio;
    private ProgressDialog dialog;
    Bundle sendBundle;
    Intent serviceIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        relativeLayout = findViewById(R.id.relativeLayout);

        Button btn_watch_high = findViewById(R.id.btn_watch_high);
        Button btn_watch_low = findViewById(R.id.btn_watch_low);
        btn_listen_audio = findViewById(R.id.btn_listen_audio);

        btn_watch_high.setOnClickListener(this);
        btn_watch_low.setOnClickListener(this);
        btn_listen_audio.setOnClickListener(this);

        // Shows the pause icon if the audio service is still running from an earlier visit to this
        // screen.
        if(isMyServiceRunning(AudioService.class)){
            btn_listen_audio.setCompoundDrawablesWithIntrinsicBounds(getApplicationContext().getResources().getDrawable(R.drawable.ic_pause), null, null, null);
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_watch_high:
                // Video and audio are not played together: choosing a video stream stops the audio
                // service first.
                if(isMyServiceRunning(AudioService.class)) {
                    stopService(new Intent(MainActivity.this, AudioService.class));
                    btn_listen_audio.setCompoundDrawablesWithIntrinsicBounds(getApplicationContext().getResources().getDrawable(R.drawable.ic_play), null, null, null);
                }
                setUrl(Util.HIGH);
                break;
            case R.id.btn_watch_low:
                if(isMyServiceRunning(AudioService.class)){
                    stopService(new Intent(MainActivity.this, AudioService.class));
                    btn_listen_audio.setCompoundDrawablesWithIntrinsicBounds(getApplicationContext().getResources().getDrawable(R.drawable.ic_play), null, null, null);
                }
                setUrl(Util.LOW);
                break;
            case R.id.btn_listen_audio:
                // The listen button toggles: it stops a running service, and only otherwise
                // fetches the audio URL; the else covers just the setUrl call.
                if(isMyServiceRunning(AudioService.class)){
                    stopService(new Intent(MainActivity.this, AudioService.class));
                    btn_listen_audio.setCompoundDrawablesWithIntrinsicBounds(getApplicationContext().getResources().getDrawable(R.drawable.ic_play), null, null, null);
                }else
                setUrl(Util.AUDIO);
                break;
        }
    }

    /**
     * With no connected network a snackbar is shown and no request is made. The request carries
     * the shared server id, the device id and the type; a null or JSON-null body is dropped after
     * the progress dialog is hidden.
     */
    public void setUrl(final String type){
        if(isConnectedToInternet()){
            showProgress("Check Connection");
            AppService service = ServiceLoader.createService(AppService.class);
            Call<JsonObject> urlCall = service.getUrl(Util.server_id,Util.getDeviceId(getApplicationContext()),type);

            urlCall.enqueue(new DataCallback<JsonObject>(getApplicationContext(), true, false) {
                @Override
                protected void failure(Throwable t) {
                    hideProgress();
                }

                @Override
                protected void failure(Response<JsonObject> response) {
                    hideProgress();
                }

                @Override
                protected void success(Response<JsonObject> response) {
                    hideProgress();
                    final JsonObject object = response.body();
                    if(object != null && !object.isJsonNull()){
                        setConnection(type,object);
                    }
                }
            });
        }else{
            Snackbar.make(relativeLayout,"No internet connection!",Snackbar.LENGTH_LONG).show();
        }
    }
    private void setConnection(String type,JsonObject object){
        Uri exo;
        if(object != null && !object.isJsonNull()){
            // feed_url_high and web_url are read for every type, audio included, so the response
            // must hold both before any branch runs; the low branch then replaces the parsed URL
            // with feed_url_low.
            exo = Uri.parse(object.get("feed_url_high").getAsString());
            String web = object.get("web_url").getAsString();
           if(Util.HIGH.equalsIgnoreCase(type)) {

               liveStream(exo,web,type);
           }else if(Util.LOW.equalsIgnoreCase(type)){
               exo = Uri.parse(object.get("feed_url_low").getAsString());
               liveStream(exo,web,type);
           }else if(Util.AUDIO.equalsIgnoreCase(type)){
               // Audio goes to the service through the extras url and type, which onStartCommand
               // reads.
               sendBundle = new Bundle();
               sendBundle.putString("url",object.get("audio_url").getAsString());
               sendBundle.putString("type",type);
               serviceIntent = new Intent(MainActivity.this,AudioService.class);
               serviceIntent.putExtras(sendBundle);
               startService(serviceIntent);
               btn_listen_audio.setCompoundDrawablesWithIntrinsicBounds(getApplicationContext().getResources().getDrawable(R.drawable.ic_pause), null, null, null);
           }
        }else{
            Snackbar.make(relativeLayout,"Live Streaming is not Available",Snackbar.LENGTH_LONG).show();
        }

    }
    /**
     * Compares the class name with every running service the system reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public void liveStream(Uri exo_url,String web_url,String type) {

        try {
            // From API 16 on the video opens in PlayerActivity with the feed URL; below that,
            // VideoViewActivity is given the web URL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                onSampleSelected(exo_url,type);
            } else {
                Intent myIntent = new Intent(MainActivity.this, VideoViewActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("url", web_url);
                myIntent.putExtra("type", type);
                startActivity(myIntent);
            }
        }catch (Exception e){
            Log.e(">>>>>>>",e.getMessage());
        }
    }
    /**
     * True if any network from getAllNetworkInfo is CONNECTED; false if none is, or if the manager
     * or the array is null.
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager connectivity =
                (ConnectivityManager) getBaseContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onSampleSelected(Uri uri,String type) {

        // The stream type is passed as the intent action; this activity then finishes.
        Intent mpdIntent = new Intent(MainActivity.this, PlayerActivity.class)
                .setData(uri)
                .setAction(type);
        startActivity(mpdIntent);
        finish();
    }
    protected void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * <p>Method shows a progress dialog with proper title message</p>
     *
     * @param message represents the message for dialog
     */
    protected void showProgress(String message) {
        // One dialog is created on first use and reused; later calls only change its message and
        // show it again.
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on resume so the icon shows pause when audio started while the screen was
        // away.
        if(isMyServiceRunning(AudioService.class)){
            btn_listen_audio.setCompoundDrawablesWithIntrinsicBounds(getApplicationContext().getResources().getDrawable(R.drawable.ic_pause), null, null, null);
        }
    }
}
