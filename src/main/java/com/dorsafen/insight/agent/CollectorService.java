/*
 * Buffers playback events and metrics and posts them as JSON arrays to a collector URL, with a
 * simple circuit breaker around the posts. Each submission appends to a shared list and, while the
 * circuit is closed, posts that whole list at once. A 5xx status opens the circuit and schedules a
 * delayed retry on a main-looper handler. A missing status does the same only when the circuit is
 * already open. Retries drain the events buffer before the metrics buffer, one request at a time,
 * and close the circuit once both are empty. The single shared instance needs setConfig before any
 * submission.
 */
package com.dorsafen.insight.agent;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorsafen.insight.agent.api.JsonEntity;
import com.dorsafen.insight.agent.api.PlaybackEvents;
import com.dorsafen.insight.agent.api.PlaybackMetric;
import com.dorsafen.insight.agent.lib.time.WaitTimeService;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CollectorService {

    /**
     * Created on the first getInstance call; every caller then shares its buffers and circuit
     * state.
     */
    private static CollectorService instance;

    private InsightConfig config;
    private final Handler handler;
    /**
     * True means each new submission posts at once; false means submissions only append until the
     * retry chain drains them.
     */
    private boolean circuitClosed;
    /**
     * Attempt index for the next retry delay; it grows with each scheduled retry and resets only
     * when the circuit closes.
     */
    private int retryCount;
    /**
     * While a delayed retry is pending, further transient errors do not schedule another one.
     */
    private boolean retryOngoing;

    private final List<PlaybackMetric> metrics;
    private final List<PlaybackEvents> events;

    private CollectorService()
    {
        // Retry callbacks run on the main thread, which is also where AsyncTask delivers
        // onPostExecute results.
        this.handler = new Handler(Looper.getMainLooper());

        this.circuitClosed = true;
        this.retryCount = 0;
        this.retryOngoing = false;

        this.metrics =  new ArrayList<>();
        this.events =  new ArrayList<>();
    }

    public static CollectorService getInstance()
    {
        if (instance == null)
        {
            instance = new CollectorService();
        }

        return instance;
    }

    public void setConfig(InsightConfig config)
    {
        this.config = config;
    }

    /**
     * The uri is appended with no separator, so a collector URL ending in "/api/" gives
     * ".../api/playback_events_list". The operator id becomes the task's second argument, and a
     * null config fails here.
     */
    public void submit(List<? extends JsonEntity> buffer, String uri)
    {
        String url = this.config.getCollectorUrl() + uri;
        new PublishTask(buffer, new ResultHandlerRunnable(buffer, url)).execute(url, this.config.getOperatorId());
    }

    /**
     * An empty list is ignored. Each post carries the whole accumulated list, including entries
     * from earlier calls whose requests have not been answered yet.
     */
    public void submitPlaybackEvents(List<PlaybackEvents> playbackEvents)
    {
        if (playbackEvents.size() > 0)
        {
            this.events.addAll(playbackEvents);
            if (this.circuitClosed)
            {
                this.submit(this.events, "playback_events_list");
            }
        }
    }

    /**
     * Follows the same rules as the events path, but uses the metrics buffer and endpoint.
     */
    public void submitPlaybackMetrics(List<PlaybackMetric> playbackMetrics)
    {
        if (playbackMetrics.size() > 0)
        {
            this.metrics.addAll(playbackMetrics);
            if (this.circuitClosed)
            {
                this.submit(this.metrics, "playback_metrics_list");
            }
        }
    }

    /**
     * Handles one request's outcome on the main thread. It holds the buffer the request came from,
     * a snapshot of the posted entries and the URL used for logging.
     */
    private class ResultHandlerRunnable implements Runnable {

        /**
         * Set by onPostExecute just before run; it stays null when the post failed without a
         * status.
         */
        private Result result;
        private final List<? extends JsonEntity> buffer;
        // The entries this request posts, so its answer removes only these from the shared buffer.
        private final List<JsonEntity> posted;
        private final String url;

        public void setResult(Result result)
        {
            this.result = result;
        }

        private ResultHandlerRunnable(List<? extends JsonEntity> buffer, String url)
        {
            this.buffer = buffer;
            this.posted = new ArrayList<>(buffer);
            this.url = url;
        }

        @Override
        public void run() {
            // A null result means the request never got a status, such as an IO error or bad URL;
            // the buffer is kept, and a retry is scheduled only while the circuit is open.
            if (result != null)
            {
                Integer statusCode = result.getStatusCode();

                if (statusCode != null)
                {
                    // Only 5xx counts as transient; 2xx is success and every other code is dropped
                    // as permanent.
                    if (statusCode >= 500 && statusCode < 600)
                    {
                        Log.d("InsightAgent_Collector", String.format("Transient error. Failed to post data to %s, got a %d code response %s: \n%s", this.url, this.result.getStatusCode(), this.result.getStatusText(), this.buffer));
                        this.handleTransientError();
                    }
                    else if (statusCode >= 200 && statusCode < 300)
                    {
                        Log.d("InsightAgent_Collector", String.format("Data successfully submitted. Status code: %d", statusCode));
                        // Removes only the posted entries; those added while the request was in
                        // flight stay buffered.
                        this.buffer.removeAll(this.posted);
                        if (!circuitClosed)
                        {
                            this.processHalfOpenState();
                        }

                    }
                    else
                    {
                        Log.e("InsightAgent_Collector", String.format("Non-transient error. Failed to post data to %s, got a %d code response %s: \n%s", this.url, this.result.getStatusCode(), this.result.getStatusText(), this.buffer));
                        // 4xx and other codes are treated as permanent, so the data is dropped
                        // rather than retried; during a retry the other buffer is drained next.
                        this.buffer.removeAll(this.posted);
                        if (!circuitClosed) this.processHalfOpenState();
                    }
                }
            }
            else
            {
                Log.e("InsightAgent_Collector", String.format("Failed to post data to %s, no response status was given by the collector", this.url));
                if (!circuitClosed) this.handleTransientError();
            }
        }

        // Sends the pending buffers one at a time; closes the circuit once both are empty.
        private void processHalfOpenState()
        {
            // Each call sends a single request, and a successful answer calls this again. Events
            // are sent and cleared first, then metrics, then the circuit closes.
            if (events.size() > 0)
            {
                submit(events, "playback_events_list");
            }
            else if (metrics.size() > 0)
            {
                submit(metrics, "playback_metrics_list");
            }
            else
            {
                closeCircuit();
            }
        }

        private void closeCircuit()
        {
            // Reached only after both buffers were found empty, so the next outage starts again
            // from wait index 0.
            retryCount = 0;
            metrics.clear();
            circuitClosed = true;
        }

        private void handleTransientError()
        {
            // With the circuit open, submitPlaybackEvents and submitPlaybackMetrics stop posting
            // and only append.
            circuitClosed = false;

            if (!retryOngoing)
            {
                retryOngoing = true;
                // The index is read before it increments: the first retry asks for wait 0, the
                // next for 1, and so on.
                long waitTime = WaitTimeService.getWaitTimeImpl().getWaitTime(retryCount++);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag clears before draining so that a failure in this retry can
                        // schedule the next one.
                        retryOngoing = false;
                        processHalfOpenState();
                    }
                }, waitTime);
            }
        }
    }

    /**
     * Serialises a snapshot of the entities and posts it off the main thread, then passes the
     * outcome to its result handler.
     */
    private class PublishTask extends AsyncTask<String, Void, Result>
    {

        private final List<? extends JsonEntity> jsonEntities;
        private final ResultHandlerRunnable resultHandler;

        private PublishTask(List<? extends JsonEntity> jsonEntities, ResultHandlerRunnable resultHandler)
        {
            // The copy is taken on the caller's thread, so entries added to the shared buffer
            // afterwards are not in this body.
            this.jsonEntities = new ArrayList<>(jsonEntities);
            this.resultHandler = resultHandler;
        }
        @Override
        protected Result doInBackground(String... strings) {
            JSONArray jsonArray = new JSONArray();

            for (JsonEntity jsonEntity : this.jsonEntities)
            {
                jsonArray.put(jsonEntity.toJson());
            }
            Result result = null;
            // The argument order matches the execute call in submit: URL first, operator id
            // second.
            String operatorId = strings[1];
            String body = jsonArray.toString();
            try {
                URL collectorUrl = new URL(strings[0]);
                result = post(collectorUrl, operatorId, body);
            } catch (MalformedURLException e) {
                Log.e("InsightAgent_Collector", "Collector URL is malformed", e);
            }

            // Null when the URL was malformed or the post threw an IOException.
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread, so the handler's state changes and retries stay on that
            // thread.
            this.resultHandler.setResult(result);
            this.resultHandler.run();
        }

        private Result post(URL url, String operatorId, String body)
        {
            Result result = null;

            HttpURLConnection urlConnection = null;
            OutputStreamWriter out = null;
            try
            {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("Accept", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("X-Operator-Id", operatorId);
                urlConnection.setRequestMethod("POST");

                out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(body);
                out.flush();

                // Reading the response code sends the request and waits for the status line. A
                // failure there also ends in the catch below with a null result.
                result = new Result(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
            }
            catch (IOException ex)
            {
                Log.e("InsightAgent_Collector", "Failed to submit data", ex);
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        Log.e("InsightAgent_Collector", "Cannot close stream while submitting data to collector.", ex);
                    }
                }
                if (urlConnection != null)
                {
                    // Disconnects in every outcome, even when opening the stream failed.
                    urlConnection.disconnect();
                }
            }

            return result;
        }
    }

    /**
     * Pairs the HTTP status code with its reason phrase; ResultHandlerRunnable uses both for
     * branching and logging.
     */
    private static class Result
    {
        private final Integer statusCode;
        private final String statusText;

        private Result(Integer statusCode, String statusText){
            this.statusCode = statusCode;
            this.statusText = statusText;
        }

        public Integer getStatusCode()
        {
            return this.statusCode;
        }

        public String getStatusText()
        {
            return this.statusText;
        }
    }

}
