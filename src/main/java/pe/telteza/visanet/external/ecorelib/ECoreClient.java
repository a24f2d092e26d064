package pe.telteza.visanet.external.ecorelib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the mPOS gateway: POSTs each request as JSON to the endpoint, with the API key in the
 * X-Api-Key header, and reads the JSON answer back.
 */
public class ECoreClient {

	public static final String HEADER_API_KEY = "X-Api-Key";

	private String endpoint;
	private int timeout;

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Milliseconds allowed to connect and, again, to wait for the answer.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Blocks until the answer comes, so it must not run on the main thread. A transport failure,
	 * a timeout, an HTTP status other than 200 or an answer that is not the expected JSON throws.
	 */
	public TransactionResponse execute(TransactionRequest request, String apiKey)
			throws IOException, JSONException {
		// The body is encoded before the connection opens, so a JSONException from toJson leaves
		// nothing to disconnect, and its byte count is known for the fixed length.
		byte[] body = request.toJson().toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Content-Length is fixed to body.length, so exactly those bytes must be written
			// below.
			connection.setFixedLengthStreamingMode(body.length);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A null key sends no header at all rather than an empty one.
			if (apiKey != null) {
				connection.setRequestProperty(HEADER_API_KEY, apiKey);
			}
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// The error body is never read; the message holds only the status and the
				// endpoint.
				throw new IOException("HTTP " + status + " from " + endpoint);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return new TransactionResponse(new JSONObject(answer.toString("UTF-8")));
		} finally {
			// Runs on every path, including each throw above.
			connection.disconnect();
		}
	}
}
