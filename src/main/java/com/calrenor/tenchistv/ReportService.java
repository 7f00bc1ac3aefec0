/*
 * Runs a repeating timer that, every fifty minutes and one second, sends the account's count as a
 * status parameter to the report address on a background task. Each finished timer starts the
 * request and then arms a new timer, so reports continue until the service is destroyed and its
 * current timer is cancelled.
 */
package com.calrenor.tenchistv;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportService extends Service {
    AppState state = AppState.getInstance();
    CountDownTimer timer;

    // Sends a status report when the timer runs out, then schedules the next one.
    public void scheduleReport()
    {
        // 50 * 60 * 1000 + 1000 is 3,001,000 ms. The ticks each second do nothing; only onFinish
        // acts.
        timer = new CountDownTimer(50 * 60 * 1000 +1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }
            @Override
            public void onFinish() {
                // The task runs off the main thread, and scheduleReport is called right after
                // without waiting for the reply.
                new ReportTask().execute();
                scheduleReport();
            }
        }.start();
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        scheduleReport();
    }

    @Override
    public void onDestroy() {
        // Cancels only the timer held now; a request already started still completes.
        timer.cancel();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    private class ReportTask extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... notused) {
            try {
                String link = AppUrls.apiUrl + "/api/auth/report";
                link += "?status=" + state.account.getCount();
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                conn.disconnect();
                // Returns the body with its lines joined by newlines and trimmed. Any failure,
                // including an HTTP error status that makes getInputStream throw, becomes an
                // "Exception: " string instead of being thrown.
                return sb.toString().trim();
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            super.onPostExecute(result);
        }
    }


}
