package com.dallavan.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sticky service that holds a receiver, a delayed callback and a location lookup task.
 */
public class RateAppService extends Service {

    private SharedPreferences.Editor editor = null;

    private BroadcastReceiver receiver = new EmptyReceiver();

    private boolean callbackPending = false;

    private Handler handler = new Handler();

    private Runnable pendingRunnable = new EmptyRunnable();


    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (conn != null) {
            netInfo = conn.getActiveNetworkInfo();
        }
        // A network that is still connecting counts as available. The result is false when there
        // is no manager or no active network.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    private class IpLocationTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground( Void... params) {
            StringBuilder builder = new StringBuilder();
            try {
                URL url = new URL("http://ip-api.com/json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only connecting is bounded, at 60 s. Reads use the connection's own read
                // timeout.
                conn.setConnectTimeout(60000);
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                char[] buff = new char[3000];
                while (true) {
                    int len = in.read(buff);
                    if (len == -1) {
                        break;
                    }
                    builder.append(buff, 0, len);
                }
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure this returns whatever was read so far, possibly an empty string,
            // never null.
            return builder.toString();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                TextUtils.isEmpty(result);
            }
        }
    }

    private void cancelCallback() {
        // The flag ensures removeCallbacks runs only after scheduleCallback has posted.
        if (callbackPending) {
            handler.removeCallbacks(pendingRunnable);
            callbackPending = false;
        }
    }

    private void scheduleCallback() {
        callbackPending = true;
        // The delay is 20 to 119 whole seconds. For example, a random value of 0.5 gives 20 + 50 =
        // 70 s, which is 70000 ms.
        handler.postDelayed(pendingRunnable, (1000 * (20 + (int) (Math.random() * 100.0D))));
    }

    /**
     * Task posted by scheduleCallback; running it does nothing.
     */
    class EmptyRunnable implements Runnable {
        @Override
        public void run () {
            // Its an Empty Runnable
        }
    }

    class EmptyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {

        }
    }
}
