/*
 * Posts one JSON string to a registry endpoint in the background, wrapped in a Request holder.
 * publish queues the task on the serial executor, so posts for many search results run one after
 * another. Failures are only logged and never reach the caller.
 */
package bravaria.tasks;

import android.os.AsyncTask;
import android.util.Log;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Task for publishing JSON responses
 */
public class JsonResult extends AsyncTask<Void, Void, Void> {

    /**
     * Its single getter is the property that a bean-based converter writes into the request body.
     */
    class Request {

        private final String jsonResponse;

        public Request(String jsonResponse) {
            this.jsonResponse = jsonResponse;
        }

        public String getJsonResponse() {
            return jsonResponse;
        }
    }

    private final RestTemplate restTemplate = new RestTemplate(true);

    private final String content;

    public JsonResult(String content) {
        this.content = content;
        // The cast expects the template's default request factory; the 3-second limit covers only
        // opening the connection, not reading.
        SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) this.restTemplate
                .getRequestFactory();
        rf.setConnectTimeout(3000);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            restTemplate.postForEntity(
                    System.getProperty("bravaria.registry.url", "http://registry.example:8787") + "/register/entries/jamendo-json",
                    new Request(content), String.class);
        } catch (Exception error) {
            Log.e("Publish results", "Exception occurred.", error);
        }
        return null;
    }

    public void publish() {
        // The serial executor runs queued tasks one at a time, in the order they were published.
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

}
