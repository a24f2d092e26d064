package pe.telteza.visanet.external.ecorelib;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the gateway: the service name (app), the terminal and merchant it comes from and
 * the service's own fields in data.
 */
public class TransactionRequest {

	private String app;
	private String comment;
	private String transactionId;
	private String terminalId;
	private Date merchantDateTime;
	private String merchantId;
	private String authenticationToken;
	private HashMap<String, Object> data;

	public void setApp(String app) {
		this.app = app;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setMerchantDateTime(Date merchantDateTime) {
		this.merchantDateTime = merchantDateTime;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	/**
	 * The map is stored as given, so entries changed before toJson are the ones sent.
	 */
	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

	/**
	 * The wire form: null fields are left out, the date travels as epoch milliseconds and null
	 * values in data as JSON null.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, which is how unset fields stay out of the
		// JSON.
		json.put("app", app);
		json.put("comment", comment);
		json.put("transactionId", transactionId);
		json.put("terminalId", terminalId);
		if (merchantDateTime != null) {
			// getTime gives epoch milliseconds, e.g. a date one second after the epoch is sent as
			// 1000.
			json.put("merchantDateTime", merchantDateTime.getTime());
		}
		json.put("merchantId", merchantId);
		json.put("authenticationToken", authenticationToken);
		// The data key is always present, as an empty object when no map was set.
		json.put("data", data != null ? new JSONObject(data) : new JSONObject());
		return json;
	}
}
