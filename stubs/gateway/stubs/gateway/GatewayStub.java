// Stands in for the mPOS payment gateway that ECoreClient talks to, which can't be had here: a small
// HTTP server on 127.0.0.1 with its state in memory, seeded from stubs/gateway/gateway.json.
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each service (the request's "app") with the data keys MPOSConnection reads: responseCode
 * 0, ecoreDateTime in epoch milliseconds and data as a JSON object of strings. Start it, point
 * MPOSConnection.URL_VISA_MPOS at url() and send the seed's apiKey in the X-Api-Key header.
 */
public class GatewayStub {

	public static final String DATA_FILE = "stubs/gateway/gateway.json";

	/** Plain track 2 inside "D-EMS:" + hex: PAN, '=' or 'D', expiry YYMM, service code, the rest. */
	private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})[=D](\\d{4})(\\d{3}).*");

	/** What the gateway would send to a person: the security code, a temporary passkey, a voucher. */
	public static class Mail {
		public final String to;
		public final String subject;
		public final String body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	public final List<Mail> outbox = Collections.synchronizedList(new ArrayList<Mail>());

	private final Random random = new Random();
	private final List<JSONObject> sales = new ArrayList<JSONObject>();
	private JSONObject seed;
	private HttpServer server;
	private long clockOffset;

	/** Loads the seed and listens on a free port; returns url(). */
	public String start() throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return url();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mpos";
	}

	public void stop() {
		server.stop(0);
	}

	/** Moves the gateway's clock (ecoreDateTime, sale dates, card expiry) by the given amount. */
	public void shiftClock(long millis) {
		clockOffset += millis;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply = "";
		try {
			if (!seed.getString("apiKey").equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
				status = 401;
			} else {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				JSONObject request = new JSONObject(body.toString("UTF-8"));
				JSONObject data = answer(request);
				reply = new JSONObject().put("responseCode", data != null ? 0 : 1)
						.put("ecoreDateTime", now()).put("data", data != null ? data : new JSONObject()).toString();
			}
		} catch (JSONException e) {
			status = 400;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The data of the answer, or null for a service this gateway does not know. */
	private synchronized JSONObject answer(JSONObject request) throws JSONException {
		JSONObject in = request.optJSONObject("data") != null ? request.getJSONObject("data") : new JSONObject();
		String serial = text(request, "terminalId");
		JSONObject terminal = seed.getJSONObject("terminals").optJSONObject(serial);
		JSONObject operators = seed.getJSONObject("operators");
		JSONObject out = new JSONObject();
		switch (text(request, "app")) {
		case "mPOS.checkTerminal":
			if (terminal == null) {
				out.put("status", "NOT FOUND");
			} else {
				out.put("status", "FOUND").put("terminals", terminals(terminal)).put("version.app", seed.getString("version"));
			}
			break;
		case "mPOS.initOperator":
			if (terminal == null) {
				out.put("status", "NOT FOUND");
			} else if (!terminal.getString("merchantId").equals(text(in, "merchantId"))) {
				out.put("status", "INVALID MERCHANT");
			} else {
				String code = String.format(Locale.US, "%04d", random.nextInt(10000));
				terminal.put("operatorId", text(in, "operatorId")).put("status", "AWAITING_CONFIRMATION").put("securityCode", code);
				outbox.add(new Mail(text(in, "operatorId"), "securityCode", code));
				out.put("status", "OK");
			}
			break;
		case "mPOS.initTerminal":
			if (terminal != null && terminal.has("securityCode")
					&& terminal.getString("securityCode").equals(text(request, "authenticationToken"))) {
				operators.put(terminal.getString("operatorId"),
						new JSONObject().put("passkey", text(in, "passkey")).put("temporary", false));
				terminal.remove("securityCode");
				terminal.put("status", "INITIALIZED");
				out.put("p39", "00");
			} else {
				out.put("p39", "55");
			}
			break;
		case "mPOS.signonStandalone": {
			JSONObject operator = operators.optJSONObject(text(in, "dni"));
			if (operator == null) {
				out.put("status", "NOT FOUND");
			} else if (!operator.getString("passkey").equals(text(in, "passkey"))) {
				out.put("status", "INVALID TOKEN");
			} else {
				out.put("status", "OK").put("signon", "TRUE").put("terminals", terminals(terminal))
						.put("version.app", seed.getString("version"))
						.put("resetPasskey", String.valueOf(operator.getBoolean("temporary")));
			}
			break;
		}
		case "mPOS.resetPasskey": {
			JSONObject operator = operators.optJSONObject(text(in, "operatorId"));
			if (operator == null) {
				out.put("result", "FALSE");
			} else {
				String passkey = String.format(Locale.US, "T%05d", random.nextInt(100000));
				operator.put("passkey", passkey).put("temporary", true);
				outbox.add(new Mail(text(in, "operatorId"), "passkey", passkey));
				out.put("result", "TRUE");
			}
			break;
		}
		case "mPOS.changePasskey": {
			JSONObject operator = operators.optJSONObject(text(in, "operatorId"));
			if (operator != null && operator.getString("passkey").equals(text(in, "oldPasskey"))) {
				operator.put("passkey", text(in, "passkey")).put("temporary", false);
				out.put("result", "TRUE");
			} else {
				out.put("result", "FALSE");
			}
			break;
		}
		case "mPOS.validatecard": {
			Matcher card = card(text(in, "track2"));
			if (card != null) {
				String service = card.group(3);
				out.put("requiresChip", String.valueOf(service.charAt(0) == '2' || service.charAt(0) == '6'));
				out.put("requiresPin", String.valueOf("03567".indexOf(service.charAt(2)) >= 0));
			}
			break;
		}
		case "mPOS.authorization":
			if (terminal != null) {
				out = authorize(request, in, serial, terminal);
			}
			break;
		case "mPOS.refund": {
			String ticket = text(in, "retrievalReferenceNumber").replaceFirst("^0+(?=.)", "");
			JSONObject sale = terminal == null ? null : find("ticketNumber", ticket, serial, terminal);
			if (sale != null) {
				Matcher card = card(text(in, "track2"));
				String reason = sale.getString("statusType").equals("REFUNDED") ? "TRANSACCION YA ANULADA"
						: !sale.getString("statusType").equals("AUTHORIZED") ? "TRANSACCION NO ANULABLE"
						: card == null || !card.group(1).equals(sale.getString("pan")) ? "TARJETA NO CORRESPONDE" : null;
				if (reason == null) {
					sale.put("statusType", "REFUNDED");
				}
				out = voucher(sale).put("responseCode", reason == null ? "00" : "12")
						.put("statusType", reason == null ? "REFUNDED" : "DENIED").put("hostMessage", reason == null ? "" : reason);
			}
			break;
		}
		case "mPOS.history":
			if (terminal != null) {
				JSONArray operations = new JSONArray();
				for (JSONObject sale : sales) {
					if (sale.getString("terminalId").equals(serial) && sale.getString("batchNumber").equals(terminal.getString("batch"))) {
						String reference = sale.getString("referenceNumber");
						operations.put(new JSONObject().put("bank", sale.get("bank")).put("amount", sale.get("transactionAmount"))
								.put("batch", sale.get("batchNumber")).put("currencyLabel", sale.get("currencyLabel"))
								.put("track2", sale.get("track2")).put("referenceNumber", reference.isEmpty() ? JSONObject.NULL : reference)
								.put("status", sale.get("statusType")).put("ticket", sale.get("ticketNumber"))
								.put("transactionDate", sale.get("transactionLocalDate")).put("transactionTime", sale.get("transactionLocalTime"))
								.put("transactionUUID", sale.get("transactionUUID")));
					}
				}
				out.put("batchNumber", terminal.getString("batch")).put("operations", operations.toString());
			}
			break;
		case "mPOS.getVoucher":
		case "mPOS.sendVoucher":
		case "mPOS.sendVoucherByUUID": {
			JSONObject sale = find("transactionUUID", text(in, "transactionUUID"), null, null);
			if (sale == null) {
				out.put("result", "false");
				break;
			}
			if (text(request, "app").equals("mPOS.getVoucher")) {
				out = voucher(sale);
			} else {
				for (String key : new String[] {"voucherDni", "voucherEmail", "signatureB64"}) {
					if (in.has(key)) {
						sale.put(key, text(in, key));
					}
				}
				if (!text(in, "voucherEmail").isEmpty()) {
					outbox.add(new Mail(text(in, "voucherEmail"), "voucher", sale.getString("statusType") + " " + sale.getString("bank")
							+ " " + sale.getString("track2") + " " + sale.getString("currencyLabel") + " " + sale.getString("transactionAmount")
							+ " REF " + sale.getString("ticketNumber") + " AP " + sale.getString("authorizationCode") + " " + sale.getString("transactionUUID")
							+ " DOC " + sale.optString("voucherDni") + " FIRMA " + sale.optString("signatureB64")));
				}
			}
			out.put("result", "true");
			break;
		}
		default:
			return null;
		}
		return out;
	}

	/** Records a sale in the terminal's open batch: approved unless the card can't be read or has expired. */
	private JSONObject authorize(JSONObject request, JSONObject in, String serial, JSONObject terminal) throws JSONException {
		Matcher card = card(text(in, "track2"));
		if (card == null) {
			return new JSONObject().put("responseCode", "14").put("statusType", "DENIED").put("hostMessage", "TARJETA NO VALIDA")
					.put("transactionAmount", text(in, "importe"));
		}
		Date now = new Date(now());
		boolean expired = card.group(2).compareTo(new SimpleDateFormat("yyMM", Locale.US).format(now)) < 0;
		String pan = card.group(1);
		String amount = text(in, "importe");
		int payments = text(in, "numberOfPayments").isEmpty() ? 0 : Integer.parseInt(text(in, "numberOfPayments"));
		int ticket = 1;
		for (JSONObject sale : sales) {
			if (sale.getString("terminalId").equals(serial) && sale.getString("batchNumber").equals(terminal.getString("batch"))) {
				ticket++;
			}
		}
		JSONObject banks = seed.getJSONObject("banks");
		JSONObject sale = new JSONObject().put("pan", pan)
				.put("responseCode", expired ? "54" : "00").put("statusType", expired ? "DENIED" : "AUTHORIZED")
				.put("hostMessage", expired ? "TARJETA VENCIDA" : "").put("prizeMessage", "")
				.put("authorizationCode", expired ? "" : String.format(Locale.US, "%06d", random.nextInt(1000000)))
				.put("ticketNumber", String.valueOf(ticket)).put("batchNumber", terminal.getString("batch"))
				.put("terminalId", serial).put("logicalTerminalId", serial).put("version", seed.getString("version"))
				.put("transactionId", text(request, "transactionId")).put("transactionUUID", UUID.randomUUID().toString())
				.put("transactionLocalDate", new SimpleDateFormat("dd/MM/yy", Locale.US).format(now))
				.put("transactionLocalTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(now))
				.put("track2", new String(new char[pan.length() - 4]).replace('\0', '*') + pan.substring(pan.length() - 4))
				.put("bank", banks.optString(pan.substring(0, 6), banks.getString("other")))
				.put("transactionAmount", amount).put("currencyCode", terminal.getString("currencyCode"))
				.put("currencyLabel", terminal.getString("currencySymbol")).put("referenceNumber", text(in, "referenceNumber"))
				.put("voucherType", text(in, "bloquePIN").isEmpty() ? "CREDITO" : "DEBITO")
				.put("voucherPaymentsNumber", String.valueOf(payments))
				.put("voucherPaymentsAmount", payments > 0 ? String.format(Locale.US, "%.2f", Double.parseDouble(amount) / payments) : "0.00")
				.put("chip.app", text(in, "chip.app")).put("chip.aid", text(in, "chip.aid")).put("chip.ct", text(in, "chip.ct"));
		sales.add(sale);
		return voucher(sale);
	}

	/** The sale of the terminal's open batch (or of any terminal, when terminal is null) whose key has that value. */
	private JSONObject find(String key, String value, String serial, JSONObject terminal) throws JSONException {
		for (JSONObject sale : sales) {
			if (sale.getString(key).equals(value) && (terminal == null
					|| sale.getString("terminalId").equals(serial) && sale.getString("batchNumber").equals(terminal.getString("batch")))) {
				return sale;
			}
		}
		return null;
	}

	/** A copy of the sale for the wire, without the card number. */
	private static JSONObject voucher(JSONObject sale) throws JSONException {
		JSONObject copy = new JSONObject(sale.toString());
		copy.remove("pan");
		return copy;
	}

	/** The terminal as a JSON-array string of one, as MPOSConnection parses "terminals"; "[]" for none. */
	private static String terminals(JSONObject terminal) throws JSONException {
		JSONArray list = new JSONArray();
		if (terminal != null) {
			list.put(new JSONObject().put("status", terminal.get("status")).put("currencyCode", terminal.get("currencyCode"))
					.put("currencySymbol", terminal.get("currencySymbol")).put("merchantName", terminal.get("merchantName"))
					.put("merchantId", terminal.get("merchantId")).put("merchantLocation", terminal.get("merchantLocation"))
					.put("restaurant", terminal.getBoolean("restaurant")).put("operatorId", terminal.get("operatorId")));
		}
		return list.toString();
	}

	/** The track 2 fields read from "D-EMS:" + hex of its ASCII text, or null when unreadable. */
	private static Matcher card(String track2) {
		String hex = track2.startsWith("D-EMS:") ? track2.substring(6) : "";
		if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]+")) {
			return null;
		}
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			plain.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		Matcher matcher = TRACK2.matcher(plain);
		return matcher.matches() ? matcher : null;
	}

	private static String text(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? "" : json.getString(key);
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}
}
