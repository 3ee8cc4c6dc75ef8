/*
 * Posts one string to the registry's XML entry path in the background, wrapped in a Request
 * holder. publish queues it on the serial executor behind any other pending publish tasks. Errors
 * are logged and otherwise ignored.
 */
package bravaria.tasks;

import android.os.AsyncTask;
import android.util.Log;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Task for publishing XML responses
 */
public class XmlResult extends AsyncTask<Void, Void, Void> {

	class Request {

		private final String xmlResponse;

		public Request(String xmlResponse) {
			this.xmlResponse = xmlResponse;
		}

		public String getXmlResponse() {
			return xmlResponse;
		}
	}

	/**
	 * Starts with the default converters; the constructor adds a Jackson converter that can write
	 * the Request bean through its getter.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	private final String content;

	public XmlResult(String content) {
		this.content = content;
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) this.restTemplate
				.getRequestFactory();
		// The 3-second limit covers only connecting; reading the response has no limit set here.
		rf.setConnectTimeout(3000);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			restTemplate.postForEntity(
					System.getProperty("bravaria.registry.url", "http://registry.example:8787") + "/register/entries/jamendo-xml",
                    new Request(content), String.class);
		} catch (Exception error) {
			Log.e("Publish results", "Exception occurred.", error);
		}
		return null;
	}

	public void publish() {
		// The serial executor runs this post after any publish tasks already queued.
		executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

}
