/*
 * Plays an audio stream URL in a background service and reports its playback state to bound
 * clients. A start command supplies the URL and a type string through intent extras; the player is
 * reset, given the URL and prepared asynchronously, and the prepared listener starts playback.
 * Bound clients talk to the service through a Messenger: they register a reply Messenger and send
 * int commands to play or pause, and each state change is pushed back to every registered client.
 * While the service runs, a Timer periodically calls the server with the shared server id, the
 * device id and the type, and stores the server id that comes back in Util.
 */
package com.zentedor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zentedor.service.AppService;
import com.zentedor.service.DataCallback;
import com.zentedor.service.ServiceLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class AudioService extends Service {
    /**
     * Playback state shared by the start command, the player listeners and the message handler: 0
     * while loading or preparing, -1 after an error, 5 when paused and 10 when playing; values of
     * 5 or more mean the player has been prepared, which gates start, pause and stop.
     */
    private int playback_status = 0;
    Bundle recvBundle;
    String listen_url;
    private MediaPlayer mediaPlayer;
    WifiManager.WifiLock wifiLock;
    Timer timer;
    TimerTask timerTask;
    /**
     * Bound to the looper of the thread that constructs the service, so work posted from the
     * Timer's own thread runs on that thread instead.
     */
    final Handler handler = new Handler();
    /**
     * Type string from the latest start command, sent with every periodic server call.
     */
    private String type = "";
    @Override
    public void onCreate() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                Log.e("Buffered","Buffered " + i);
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(errListener);
        mediaPlayer.setOnPreparedListener(prepListener);
        // The partial wake lock keeps the CPU running during playback and the Wi-Fi lock below
        // keeps the radio on; both are let go in onDestroy.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Acquired once per service instance here and released once in onDestroy, so acquire and
        // release stay paired.
        wifiLock.acquire();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        recvBundle = intent.getExtras();
        if(recvBundle != null){
            listen_url = recvBundle.getString("url");
        }
        type = recvBundle.getString("type");
        // Each start command replaces the URL and type and restarts the timer, so only one
        // periodic task runs at a time.
        startTimer();
        // reset returns the player to the idle state, so setDataSource is legal even when an
        // earlier start command already loaded a stream, and the new stream is not yet prepared.
        mediaPlayer.reset();
        playback_status = 0;
        // A failed load sets the state to -1; prepareAsync below is still attempted, and its own
        // IllegalStateException also sets -1.
        try {
                  mediaPlayer.setDataSource(this, Uri.parse(listen_url));
              }catch (IllegalArgumentException | IllegalStateException
                    | IOException e) {
                playback_status = -1;
            }

        try {
            mediaPlayer.prepareAsync();
        }catch (IllegalStateException e){
            playback_status = -1;
        }
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated until another explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
            // stop is legal only once prepared; while preparing or after an error it throws.
            if (playback_status >= 5) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            wifiLock.release();
            stoptimertask();
            // Puts the shared server id back to "0", so the next request from MainActivity sends
            // "0".
            Util.server_id = "0";
        super.onDestroy();
    }

    /**
     * MSG_SET_INT_VALUE is used both ways: incoming arg1 10 means play and 5 means pause, and
     * outgoing arg1 carries the current playback state.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_INT_VALUE = 3;
    static final int MSG_SET_STRING_VALUE = 4;
    ArrayList<Messenger> mClients = new ArrayList<>(); // Keeps track of all current registered clients.
    /**
     * Binding hands out this Messenger's binder, so client messages arrive in IncomingHandler on
     * the looper of the thread that built it.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(AudioService.this));
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    static class IncomingHandler extends Handler {

        /**
         * A weak reference, so this static handler does not keep the service reachable.
         */
        private final WeakReference<AudioService> mService;

        IncomingHandler(AudioService service) {
            mService = new WeakReference<>(service);
        }
        @Override
        public void handleMessage(Message msg){
            AudioService service = mService.get();
            switch (msg.what){
                case MSG_REGISTER_CLIENT:
                    service.mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    service.mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_INT_VALUE:
                    // Both commands are ignored unless the player is prepared: a play sent while
                    // the state is 0 leaves it at 0. Either way the current state is sent back to
                    // every client.
                    if(msg.arg1 == 10) {
                        if (service.playback_status >= 5) {
                            service.mediaPlayer.start();
                            service.playback_status = 10;
                        }
                    }else if(msg.arg1 ==5){
                        if (service.playback_status >= 5) {
                            service.mediaPlayer.pause();
                            service.playback_status = 5;
                        }
                    }
                    service.sendMessageToUI(service.playback_status);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    /**
     * Sends the state as arg1 of a MSG_SET_INT_VALUE message to each registered client, walking
     * the list from the end.
     */
    private void sendMessageToUI(int intvaluetosend) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MSG_SET_INT_VALUE, intvaluetosend, 0));
            }
            catch (RemoteException e) {
                // The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    MediaPlayer.OnErrorListener errListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            // Returning true marks the error handled, so the player does not go on to call a
            // completion listener.
            playback_status = -1;
            sendMessageToUI(playback_status);
            return true;
        }
    };
    MediaPlayer.OnPreparedListener prepListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Playback starts on its own once preparation finishes; clients need send no play
            // command for the first start.
            mediaPlayer.start();
            playback_status = 10;
            sendMessageToUI(playback_status);
        }
    };
    // we are going to use a handler to be able to run in our TimerTask
    public void startTimer() {
        //cancel the Timer of an earlier start command, then set a new Timer
        stoptimertask();
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, the TimerTask first runs after 1000ms and then every TIME_INTERVAL ms
        timer.schedule(timerTask, 1000, Util.TIME_INTERVAL);
    }
    /**
     * Cancelling drops the scheduled task; nulling the timer makes a second call, such as the one
     * from onDestroy, do nothing.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    public void initializeTimerTask() {
        // A new task is built for each timer, since a TimerTask cannot be scheduled again once it
        // has been scheduled.
        timerTask = new
                TimerTask() {
                    public void run() {
                        //use a handler to report the current stream to the server

                        handler.post(new Runnable() {
                            public void run() {
                                // Each tick creates a service proxy and enqueues the request
                                // asynchronously; both failure callbacks do nothing, so server_id
                                // keeps its last value.
                                AppService service = ServiceLoader.createService(AppService.class);
                                Call<JsonObject> urlCall = service.getUrl(Util.server_id, Util.getDeviceId(getApplicationContext()), type);
                                urlCall.enqueue(new DataCallback<JsonObject>(getApplicationContext(), true, false) {
                                    @Override
                                    protected void failure(Throwable t) {

                                    }

                                    @Override
                                    protected void failure(Response<JsonObject> response) {
                                    }

                                    @Override
                                    protected void success(Response<JsonObject> response) {
                                        final JsonObject object = response.body();
                                        Log.e("Value", Util.server_id);
                                        // The returned server id is stored globally and sent on
                                        // the next tick and with MainActivity's requests.
                                        Util.server_id = object.get("server_id").getAsString();
                                    }
                                });
                            }
                        });
                    }
                };
    }
}
