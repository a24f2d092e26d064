package pe.telteza.visanet.external.ecorelib;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's answer: responseCode 0 means the request was processed, ecoreDateTime is the
 * gateway's clock and data holds the service's fields as text.
 */
public class TransactionResponse {

	private final int responseCode;
	private final Date ecoreDateTime;
	private final HashMap<String, Object> data;

	/**
	 * Reads the wire form; ecoreDateTime comes as epoch milliseconds, and a JSON null in data
	 * becomes the text "null".
	 */
	TransactionResponse(JSONObject json) throws JSONException {
		// A missing or non-numeric responseCode throws JSONException, so no response is built
		// without one.
		responseCode = json.getInt("responseCode");
		// A missing or null ecoreDateTime gives a null date instead of an exception.
		ecoreDateTime = json.isNull("ecoreDateTime") ? null : new Date(json.getLong("ecoreDateTime"));
		// Absent or non-object data leaves getData returning null, not an empty map.
		JSONObject values = json.optJSONObject("data");
		if (values != null) {
			data = new HashMap<String, Object>();
			Iterator<String> keys = values.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				data.put(key, values.getString(key));
			}
		} else {
			data = null;
		}
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public Date getEcoreDateTime() {
		return ecoreDateTime;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
