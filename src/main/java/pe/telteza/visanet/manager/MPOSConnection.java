/*
 * Wraps each remote mPOS operation (card validation, terminal check, operator and terminal setup,
 * authorization, refund, voucher send and lookup, history, passkey reset and change, and login) in
 * an Android AsyncTask. Each task's background step builds a TransactionRequest, and its
 * main-thread step reports to a ServiceManagerListener. Every real request goes through
 * sendTransaction, which stamps a random transaction id, the pinpad serial, the current time and
 * the session merchant id, adds device fields to the data map and posts it with ECoreClient. When
 * MPOSSessionObject.IS_ONLY_NAVIGATION is set, every task instead sleeps briefly and returns fixed
 * values without any network call. A null background result always becomes onServiceError with
 * MESSAGE_ERROR_DEFAULT, while serviceResetPassKey and serviceLogin also map some non-null results
 * to their own error messages.
 */
package pe.telteza.visanet.manager;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.telteza.visanet.events.history.HistoryEntity;
import pe.telteza.visanet.events.history.HistoryHeaderEntity;
import pe.telteza.visanet.events.login.LoginEntity;
import pe.telteza.visanet.external.ecorelib.ECoreClient;
import pe.telteza.visanet.external.ecorelib.TransactionRequest;
import pe.telteza.visanet.external.ecorelib.TransactionResponse;

public class MPOSConnection {

	public static final String MPOS_TYPE_SMART_CARD = "051";
	public static final String MPOS_TYPE_MAGNETIC_CARD = "901";

	public static final String MPOS_PARAM_EVENT = "MPOS_EVENT";
	public static final String MPOS_PARAM_PREFERENCE = "MPOS_PREFERENCE";
	public static final String MPOS_PARAM_IS_INITIALIZED = "MPOS_PARAM_IS_INITIALIZED";
	public static final String MPOS_PARAM_CPU_ID = "MPOS_PARAM_CPU_ID";
	public static final String MPOS_PARAM_AMOUNT = "MPOS_PARAM_AMOUNT";
	public static final String MPOS_PARAM_SERIAL_NUMBER = "MPOS_PARAM_SERIAL_NUMBER";
	public static final String MPOS_PARAM_RESULT = "MPOS_PARAM_RESULT";
	public static final String MPOS_PARAM_MESSAGE = "MPOS_PARAM_MESSAGE";
	public static final String MPOS_PARAM_REFUND = "MPOS_PARAM_REFUND";
	public static final String MPOS_PARAM_LOGIN_TIME = "MPOS_PARAM_LOGIN_TIME";
	public static final String MPOS_PARAM_LOGIN_DNI = "MPOS_PARAM_LOGIN_DNI";
	public static final String MPOS_PARAM_LOGIN_PASSWORD = "MPOS_PARAM_LOGIN_PASSWORD";

	public static final String MPOS_PARAM_PAIRED = "MPOS_PARAM_PAIRED";

	public static final String MPOS_PARAM_TRANSACTION_UUID = "MPOS_PARAM_TRANSACTION_UUID";
	public static final String MPOS_PARAM_TRANSACTION_EMAIL = "MPOS_PARAM_TRANSACTION_EMAIL";
	public static final String MPOS_PARAM_REFERENCE_NUMBER = "MPOS_PARAM_REFERENCE_NUMBER";

	/**
	 * Read by sendTransaction on every real request as the ECoreClient endpoint; it starts as null
	 * and nothing in this class assigns it.
	 */
	public static String URL_VISA_MPOS = null;
	/**
	 * Passed with every real request to ECoreClient.execute; like URL_VISA_MPOS it starts as null
	 * and is never set within this class.
	 */
	public static String API_KEY = null;

	/**
	 * Sent to onServiceError whenever a task's background result is null, so it also covers JSON
	 * parse failures and unexpected replies, not only lost connectivity.
	 */
	public static final String MESSAGE_ERROR_DEFAULT = "No hay conexi\u00f3n a internet, verifique su conexi\u00f3n";

	/**
	 * Both methods are called from onPostExecute, so on the main thread, and exactly one of them
	 * fires per service call when the listener is non-null.
	 */
	public interface ServiceManagerListener {
		void onServiceResponse(Object object);

		void onServiceError(String message);
	}

	/**
	 * Writes only when MPOSSessionObject.IS_LOG_ENABLED is true; the Log.d calls in
	 * serviceSendVoucher do not go through this switch.
	 */
	protected static void log(String message) {

		if (MPOSSessionObject.IS_LOG_ENABLED) {
			Log.d("VisaNet", message);
		}

	}

	/**
	 * Handed to every ECoreClient through setTimeout; 60000 is one minute when read as
	 * milliseconds.
	 */
	private static int timeoutMillis = 60000;

	/**
	 * Blocks the calling background thread until ECoreClient.execute returns, after filling the
	 * shared request header and adding device keys to the caller's map. The map is changed in
	 * place, so a caller key with the same name as a device key, such as serialNumber or model, is
	 * overwritten. Returns null when execute throws, and each caller turns that null into its own
	 * failure result.
	 */
	private static TransactionResponse sendTransaction(
			TransactionRequest transactionRequest, MPOSPinpadData pinpadData, HashMap<String, Object> data) {

		// --------- TRANSACTION REQUEST PARAMETERS --------//
		long transactionId = MPOSHelper.generateRandomTransaction();
		// transaction id
		transactionRequest.setTransactionId(String.valueOf(transactionId));
		// terminalId
		transactionRequest.setTerminalId(pinpadData.getSerial());

		// datetime
		transactionRequest.setMerchantDateTime(new Date());

		// assign merchantId
		MPOSMerchant merchant = MPOSSessionObject.getInstance().getMposMerchant();
		// When the session has no merchant or its id is null, any merchantId the caller already
		// set, as serviceRegisterMerchant does, is kept; otherwise the session id replaces it.
		if (merchant != null && merchant.getMerchantId() != null) {
			transactionRequest.setMerchantId(merchant.getMerchantId());
		}
		// --------- DEVICE PARAMETERS --------//

		// device fields sent with every request
		data.put("cpuId", pinpadData.getCpuId());
		// Device fields share the data map with the operation fields, and version.app is always
		// sent as the fixed text 1.0.
		data.put("model", Constants.PINPAD_MODEL);
		data.put("brand", Constants.PINPAD_BRAND);
		data.put("smartDeviceId", pinpadData.getUniqueId());
		data.put("version.app", "1.0");
		// Concatenation with an empty string turns whatever the coordinate getters return into its
		// string form before it is stored.
		data.put("gps.lat", pinpadData.getLatitude() + "");
		data.put("gps.lon", pinpadData.getLongitude() + "");
		data.put("serialNumber", pinpadData.getSerial());

		// setData runs after every device key is added, so the request carries the complete merged
		// map.
		transactionRequest.setData(data);
		// --------- END DEVICE PARAMETERS --------//
		ECoreClient eCoreClient = new ECoreClient();
		// A new client is configured on each call from the static endpoint and timeout, so a
		// change to URL_VISA_MPOS applies from the next request on.
		eCoreClient.setEndpoint(URL_VISA_MPOS);
		eCoreClient.setTimeout(timeoutMillis);

		try {
			// Any exception from execute is printed and mapped to null, so callers see a transport
			// failure only as a missing response.
			return eCoreClient.execute(transactionRequest, API_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Asks the server whether the card in track2 can be used and whether it needs chip and PIN,
	 * writing the answers into the passed transaction, which is also the result. A non-empty data
	 * map marks it valid with both flags parsed from the reply. An empty map marks it invalid. A
	 * null data map leaves the valid flag untouched but still returns the transaction. Only a
	 * missing response yields the default error.
	 */
	public static void serviceValidateCard(final MPOSTransaction transaction,
			final ServiceManagerListener listener) {

		final AsyncTask<Void, Void, MPOSTransaction> validationCardTask = new AsyncTask<Void, Void, MPOSTransaction>() {
			@Override
			protected MPOSTransaction doInBackground(Void... params) {

				// Navigation mode reports a valid card needing both chip and PIN after a
				// two-second pause, without any request.
				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					transaction.setRequireChip(true);
					transaction.setRequirePin(true);
					transaction.setIsValid(true);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return transaction;
				} else {

					// Pinpad data comes from the session here, whereas serviceCheckTerminal,
					// serviceRegisterMerchant and serviceRegisterPassword receive it as a
					// parameter.
					MPOSPinpadData pinpadData = MPOSSessionObject.getInstance()
							.getMposPinpadData();

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					// Each task sets its own app name and comment on a fresh TransactionRequest;
					// sendTransaction then adds the shared header fields.
					transactionRequest.setApp("mPOS.validatecard");
					transactionRequest.setComment("Validar Tarjeta");

					// ----------------- SET DEFAULT FIELDS
					// ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					String track2 = transaction.getTrack2();
					// track2 and capture mode are the only operation fields here; sendTransaction
					// adds the device fields to this same map.
					hashMap.put("track2", track2);
					hashMap.put("modoCaptura", transaction.getCapture());
					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);
					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null) {
						if (transactionResponse.getData() != null
								&& !transactionResponse.getData().isEmpty()) {
							// Boolean.valueOf on a String is true only for "true" in any case, so
							// "TRUE" gives true while "1", "yes" or a missing key gives false.
							transaction.setRequireChip(Boolean
									.valueOf((String) transactionResponse
											.getData().get("requiresChip")));
							transaction.setRequirePin(Boolean
									.valueOf((String) transactionResponse
											.getData().get("requiresPin")));
							transaction.setIsValid(true);
						} else if (transactionResponse.getData() != null
								&& transactionResponse.getData().isEmpty()) {
							transaction.setIsValid(false);
						}
						// The transaction is returned whether or not the card passed, so the
						// listener has to read isValid rather than treat onServiceResponse as
						// approval.
						return transaction;
					} else {
						return null;
					}

				}

			}

			// Runs on the main thread after doInBackground. A null listener drops the result
			// silently, a null result becomes the default connection error, and anything else is
			// handed over unchanged.
			@Override
			protected void onPostExecute(MPOSTransaction result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};

		};

		// execute() only queues the task, so this method returns before the request finishes and
		// the listener hears back later.
		validationCardTask.execute();
	}

	/**
	 * Looks up the merchant the given pinpad belongs to and builds an MPOSMerchant from the first
	 * entry of the terminals JSON array. A NOT FOUND status produces a merchant carrying only that
	 * status, which reaches onServiceResponse. A missing or empty terminals list, malformed JSON
	 * or a terminal lacking any read field produces null and so the default error.
	 */
	public static void serviceCheckTerminal(final MPOSPinpadData pinpadData,
			final ServiceManagerListener listener) {

		final AsyncTask<Void, Void, MPOSMerchant> checkTerminalTask = new AsyncTask<Void, Void, MPOSMerchant>() {
			@Override
			protected MPOSMerchant doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					// Navigation mode returns a fixed merchant with status INITIALIZED; unlike the
					// server path it sets no location, operator id, server time or version.
					MPOSMerchant merchant = new MPOSMerchant();
					merchant.setCurrencyCode("456");
					merchant.setCurrencyLabel("S/");
					merchant.setIsRestaurant(false);
					merchant.setMerchantId("2");
					merchant.setMerchantName("EMPRESA PRUEBA");
					merchant.setStatus("INITIALIZED");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					return merchant;
				} else {

					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.checkTerminal");
					transactionRequest.setComment("Validar terminal");

					// no need to fill the hash map
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// The empty map means the request carries only the device fields and header
					// that sendTransaction adds.
					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					// A missing response or data map is turned into the error callback.
					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						HashMap<String, Object> data = transactionResponse
								.getData();

						String status = null;
						String terminals = (String) data
								.get("terminals");
						// The reply's version.app is copied onto the merchant; it shares its key
						// name with the fixed 1.0 that sendTransaction sends up.
						String operatorVersion = (String) data
								.get("version.app");
						String result = (String) data
								.get("status");

						JSONArray terminalArray = null;
						MPOSMerchant merchant = null;

						try {

							// This status check runs before terminals is parsed, so a NOT FOUND
							// reply needs no terminals key; the comparison ignores case, so "not
							// found" also matches.
							if (result != null
									&& result.equalsIgnoreCase("NOT FOUND")) {
								merchant = new MPOSMerchant();
								merchant.setStatus("NOT FOUND");
							} else {

								if (terminals == null) {
									return null;
								}

								// terminals arrives as a string holding a JSON array; text that is
								// not a JSON array throws JSONException and ends in null.
								terminalArray = new JSONArray(terminals);

								if (terminalArray.length() == 0) {
									return null;
								}

								// only the first terminal is used
								for (int i = 0; i < terminalArray.length(); i++) {
									JSONObject terminal = terminalArray
											.getJSONObject(i);

									merchant = new MPOSMerchant();

									// The server date-time from the response envelope is stored on
									// the merchant along with the terminal fields.
									merchant.setCurrentTimeResponse(transactionResponse
											.getEcoreDateTime());

									// getString and getBoolean throw when a key is missing, so
									// every field read here is required; restaurant must be a
									// boolean or the text true or false.
									status = terminal
											.getString("status");
									merchant.setStatus(status);

									merchant.setCurrencyCode(terminal
											.getString("currencyCode"));
									merchant.setCurrencyLabel(terminal
											.getString("currencySymbol"));
									merchant.setMerchantName(terminal
											.getString("merchantName"));
									merchant.setMerchantId(terminal
											.getString("merchantId"));
									merchant.setMerchantLocation(terminal
											.getString("merchantLocation"));
									merchant.setIsRestaurant(terminal
											.getBoolean("restaurant"));
									merchant.setOperatorId(terminal
											.getString("operatorId"));
									merchant.setVersionApp(operatorVersion);

									// Returning inside the loop means its body runs at most once,
									// so later terminals are never read.
									return merchant;
								}
							}

						} catch (JSONException e) {
							// A terminal missing one of its fields is an error, not a merchant.
							merchant = null;
							e.printStackTrace();
						}

						// Reached only with the NOT FOUND merchant, or with null after a
						// JSONException.
						return merchant;
					}

				}

				// Reached when the response or its data map is null; navigation mode never gets
				// here.
				return null;
			}

			@Override
			protected void onPostExecute(MPOSMerchant result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};

		};

		checkTerminalTask.execute();
	}

	/**
	 * Sets up an operator for a merchant: the merchant id goes both in the request header and in
	 * the data map, alongside the operator id. The result is true for status OK and false for any
	 * other status. It is null when the response is missing, the data is null or empty, or status
	 * is absent, and the listener gets null as the default error.
	 */
	public static void serviceRegisterMerchant(final MPOSPinpadData pinpadData,
			final String merchantId, final String operatorId,
			final ServiceManagerListener listener) {

		AsyncTask<Void, Void, Boolean> registerMerchantTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					return true;
				} else {

					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.initOperator");
					transactionRequest.setComment("Inicializar operador");
					// Set explicitly because sendTransaction replaces it only when the session
					// already has a merchant with a non-null id.
					transactionRequest.setMerchantId(merchantId);

					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					hashMap.put("merchantId", merchantId);
					hashMap.put("operatorId", operatorId);
					// ----------------- END SET DEFAULT FIELDS ----------------------//

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					if (transactionResponse != null
							&& transactionResponse.getData() != null
							&& !transactionResponse.getData().isEmpty()) {
						String status = (String) transactionResponse.getData()
								.get("status");

						// The task returns null, and so reports the default error, when data is
						// missing or empty, or has no "status" key.
						if (status == null) {
							return null;
						}
						// equalsIgnoreCase makes "ok" or "Ok" count as success too; any other
						// non-null status is a plain false delivered to onServiceResponse.
						if (status.equalsIgnoreCase("OK")) {
							return true;
						} else {
							return false;
						}
					} else {
						return null;
					}

				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		registerMerchantTask.execute();
	}

	/**
	 * Sets up the terminal with a token and passkey; the token goes into the request's
	 * authentication token and into the data map as authenticationToken. Success depends only on
	 * the p39 code. Only a missing response or data map gives the default error.
	 */
	public static void serviceRegisterPassword(final MPOSPinpadData pinpadData,
			final String pinToken, final String pinPasscode,
			final ServiceManagerListener listener) {

		AsyncTask<Void, Void, Boolean> registerPasswordTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					return true;
				} else {

					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.initTerminal");
					transactionRequest.setComment("Iniciar terminal");
					// The same token is also placed in the data map below, so it travels in both
					// places.
					transactionRequest.setAuthenticationToken(pinToken);

					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					hashMap.put("passkey", pinPasscode);
					hashMap.put("authenticationToken", pinToken);
					// ----------------- END SET DEFAULT FIELDS ----------------------//

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					if (transactionResponse != null
							&& transactionResponse.getData() != null) {
						String p39 = (String) transactionResponse.getData()
								.get("p39");

						// Codes 00, 09 and 11 count as success, so "11" gives true and "05" gives
						// false; an empty data map has no p39 and also gives false rather than the
						// error.
						if (p39 != null
								&& (p39.equalsIgnoreCase("00")
										|| p39.equalsIgnoreCase("09") || p39
											.equalsIgnoreCase("11"))) {
							return true;
						} else {
							return false;
						}

					} else {
						return null;
					}

				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};

		};

		registerPasswordTask.execute();
	}

	/**
	 * Requests authorization of a sale for the transaction's amount, using the merchant's currency
	 * and operator. Currency, track2, capture mode, amount, reference number and the three chip.*
	 * keys are always put in the map, with empty strings standing for null reference and chip
	 * values. A non-empty reply is copied into a new MPOSResponseBean through fillResponseBean. A
	 * missing response or empty data gives the default error.
	 */
	public static void serviceAuthorization(final MPOSTransaction transaction,
			final MPOSMerchant merchant, final ServiceManagerListener listener) {

		AsyncTask<Void, Void, MPOSResponseBean> authorizeTask = new AsyncTask<Void, Void, MPOSResponseBean>() {
			@Override
			protected MPOSResponseBean doInBackground(Void... params) {

				// Navigation mode returns a fixed bean marked successful with status AUTHORIZED,
				// built without reading the transaction or merchant; only the transaction id
				// varies, as a random UUID.
				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					MPOSResponseBean responseBean = new MPOSResponseBean();
					responseBean.setAuthorizationCode("0444");
					responseBean.setCurrencyLabel("S/.");
					responseBean.setResponseSuccessful(true);
					responseBean.setVoucherType("CREDITO");
					responseBean.setMerchantId("01");
					responseBean.setBank("BANCO BEYOND");
					responseBean.setBatchNumber("02");
					responseBean.setCurrencyCode("590");
					responseBean.setLogicalTerminalId("1");
					responseBean.setHostMessage("MENSAJE DE PRUEBA");
					responseBean.setMerchantLocation("LIMA");
					responseBean.setTicketNumber("1313");
					responseBean.setMerchantId("01");
					responseBean.setTransactionLocalDate("10");
					responseBean.setTransactionAmount("40");
					responseBean.setTransactionLocalTime("10:10:10");
					responseBean.setTrack2("*******4444");
					responseBean.setTransactionUUID("3123213");
					responseBean.setVoucherPaymentsAmount("0");
					responseBean.setVoucherPaymentsNumber("0");
					responseBean.setPrizeMessage("Mensaje de prueba");

					responseBean.setStatusType("AUTHORIZED");

					responseBean.setCardMessage("CON EL USO DE MI CLAVE SECRETA AUTORIZO ESTA TRANSACCION");

					responseBean.setTransactionId(UUID.randomUUID().toString());

					return responseBean;
				} else {

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.authorization");
					transactionRequest.setComment("<Autorizar>");
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					hashMap.put("currencyCode", merchant.getCurrencyCode());
					hashMap.put("track2", transaction.getTrack2());
					hashMap.put("modoCaptura", transaction.getCapture());

					// The amount is formatted with the shared Constants.DECIMAL_FORMAT, so the
					// text sent follows that pattern rather than the amount's own toString.
					hashMap.put("importe", Constants.DECIMAL_FORMAT.format(transaction.getAmount()));

					// A null reference number is sent as an empty string, so the referenceNumber
					// key is always present.
					if (transaction.getReferenceNumber() != null) {
						hashMap.put("referenceNumber", transaction
								.getReferenceNumber());
					} else {
						hashMap.put("referenceNumber", "");
					}

					// Installments are sent only when greater than zero, as a decimal string: 3 is
					// sent as "3", and 0 leaves the key out.
					if (transaction.getNumberOfPayments() > 0) {
						hashMap.put("numberOfPayments",
								transaction.getNumberOfPayments() + "");
					}

					// PIN block, DUKPT data and EMV tags are added only when non-null; unlike the
					// chip.* keys below they are omitted rather than sent empty.
					if (transaction.getPinblock() != null) {
						hashMap.put("bloquePIN", transaction.getPinblock());
					}
					if (transaction.getKsn() != null) {
						hashMap.put("datosDUKPT", transaction.getKsn());
					}

					if (transaction.getTagsEmv() != null) {
						hashMap.put("datosEMVFULL", transaction.getTagsEmv());
					}

					// Chip app, AID and sign are always sent, empty when absent; fillResponseBean
					// later reads the same chip.* keys back from the reply.
					if (transaction.getApp() != null) {
						hashMap.put("chip.app", transaction.getApp());
					} else {
						hashMap.put("chip.app", "");
					}

					if (transaction.getAid() != null) {
						hashMap.put("chip.aid", transaction.getAid());
					} else {
						hashMap.put("chip.aid", "");
					}

					if (transaction.getSign() != null) {
						hashMap.put("chip.ct", transaction.getSign());
					} else {
						hashMap.put("chip.ct", "");
					}

					// operatorId is left out of the request entirely when the merchant has none.
					String operatorId = merchant.getOperatorId();
					if (operatorId != null) {
						hashMap.put("operatorId", operatorId);
					}

					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest,
							MPOSSessionObject.getInstance().getMposPinpadData(),
							hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null
							&& !transactionResponse.getData().isEmpty()) {

						// Built only for a non-empty data map; the pinpad data used for this
						// request came from the session, not from a parameter.
						MPOSResponseBean responseBean = new MPOSResponseBean();

						// fill with common information
						fillResponseBean(transactionResponse.getData(),
								responseBean, merchant);

						String responseCode = (String) transactionResponse
								.getData().get("responseCode");

						// 00, 09 and 11 approve. Code 05 or a missing responseCode leaves
						// responseSuccessful false, yet the bean is still returned and reaches
						// onServiceResponse.
						if (responseCode != null
								&& (responseCode.equals("00")
										|| responseCode.equals("11") || responseCode
											.equals("09"))) {
							responseBean.setResponseSuccessful(true);
						} else {
							responseBean.setResponseSuccessful(false);
						}

						return responseBean;
					} else {
						return null;
					}

				}
			}

			@Override
			protected void onPostExecute(MPOSResponseBean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		authorizeTask.execute();
	}

	/**
	 * Copies the reply fields shared by authorization, refund and voucher lookup into the bean,
	 * then sets the merchant fields from the merchant argument. Each read casts to String, so a
	 * non-string value under one of these keys throws ClassCastException, while an absent key
	 * simply stores null. The merchant is dereferenced without a check, so it has to be non-null.
	 */
	private static void fillResponseBean(HashMap<String, Object> data,
			MPOSResponseBean responseBean, MPOSMerchant merchant) {

		responseBean.setTicketNumber((String) data.get("ticketNumber"));

		responseBean.setStatusType((String) data.get("statusType"));
		responseBean.setPrizeMessage((String) data.get("prizeMessage"));

		responseBean.setTerminalId((String) data.get("terminalId"));

		responseBean.setHostMessage((String) data.get("hostMessage"));

		responseBean.setBatchNumber((String) data.get("batchNumber"));

		responseBean
				.setTransactionAmount((String) data.get("transactionAmount"));

		responseBean.setTransactionLocalDate((String) data
				.get("transactionLocalDate"));

		responseBean.setTransactionLocalTime((String) data
				.get("transactionLocalTime"));

		responseBean.setTrack2((String) data.get("track2"));

		responseBean.setBatchNumber((String) data.get("batchNumber"));

		responseBean.setVersion((String) data.get("version"));

		responseBean.setBank((String) data.get("bank"));

		responseBean.setAuthorizationCode((String) data
				.get("authorizationCode"));

		responseBean.setTransactionId((String) data.get("transactionId"));

		responseBean.setLogicalTerminalId((String) data
				.get("logicalTerminalId"));

		// The chip.* reply values are stored through settApp, settAid and settCT and drive the
		// chip flag below.
		responseBean.settApp((String) data.get("chip.app"));
		responseBean.settAid((String) data.get("chip.aid"));
		responseBean.settCT((String) data.get("chip.ct"));
		responseBean.setTransactionUUID((String) data
				.get("transactionUUID"));

		// A non-empty chip.app marks the bean as requiring chip; an empty or absent value leaves
		// the flag as it was, so this method never clears it.
		if (responseBean.gettApp() != null
				&& responseBean.gettApp().length() > 0) {
			responseBean.setRequireChip(true);
		}

		responseBean.setVoucherType((String) data.get("voucherType"));
		responseBean
				.setVoucherPaymentsNumber((String) data
						.get("voucherPaymentsNumber"));
		responseBean.setVoucherPaymentsAmount((String) data
				.get("voucherPaymentsAmount"));

		responseBean.setVoucherEmail((String) data.get("voucherEmail"));
		responseBean.setVoucherDni((String) data.get("voucherDni"));

		// The reply's signatureB64 is kept as process data, and serviceSendVoucher later sends it
		// back under the same key.
		responseBean.setProcessData((String) data.get("signatureB64"));

		// -------------- GET MERCHANT INFORMATION ----------------//
		responseBean.setMerchantLocation(merchant.getMerchantLocation());
		// None of these merchant fields is read from the reply map; they always come from the
		// merchant argument.
		responseBean.setMerchantId(merchant.getMerchantId());

		responseBean.setCurrencyLabel(merchant.getCurrencyLabel());

		responseBean.setMerchantName(merchant.getMerchantName());

		responseBean.setCurrencyCode(merchant.getCurrencyCode());

		// isDebit is checked only after every reply field is copied; a debit bean gets the
		// secret-PIN consent text and any other bean gets the pay-the-issuer text.
		if (responseBean.isDebit()) {
			responseBean
					.setCardMessage("CON EL USO DE MI CLAVE SECRETA AUTORIZO ESTA TRANSACCION");
		} else {
			responseBean
					.setCardMessage("ACEPTO PAGAR AL EMISOR DE LA TARJETA EL IMPORTE ANOTADO EN EL TITULO");
		}

	}

	/**
	 * Sends a finished transaction's voucher by UUID with the customer's DNI, email and signature.
	 * Success is the reply's result parsed by Boolean.valueOf. A missing response or null or empty
	 * data also returns false rather than null, so this task never reports the default error and a
	 * non-null listener always receives onServiceResponse with a Boolean.
	 */
	public static void serviceSendVoucher(final MPOSResponseBean responseBean,
			final ServiceManagerListener listener) {
		AsyncTask<Void, Void, Boolean> sendVoucherTaks = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					return true;
				} else {

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.sendVoucher");
					transactionRequest.setComment("Send Voucher");
					// terminalId
					MPOSPinpadData pinpadData = MPOSSessionObject.getInstance()
							.getMposPinpadData();
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					hashMap.put("transactionUUID",
							responseBean.getTransactionUUID());

					String voucherEmail = responseBean.getVoucherEmail();
					String voucherDNI = responseBean.getVoucherDni();
					String strProcessData = responseBean.getProcessData();

					// validation to use dni email voucher
					if (voucherDNI != null && voucherDNI.length() > 0) {
						hashMap.put("voucherDni", voucherDNI);
					} else {
						hashMap.put("voucherDni", "");
					}
					// validation to use voucher email
					if (voucherEmail != null && voucherEmail.length() > 0) {
						hashMap.put("voucherEmail", voucherEmail);
					} else {
						hashMap.put("voucherEmail", "");
					}

					// send the signature when there is one
					if (strProcessData != null) {
						Log.d("VisaNet", "[VOUCHER] se env\u00eda con firma en base64: "
								+ new Date());
						hashMap.put("signatureB64", strProcessData);
					} else {
						Log.d("VisaNet", "[VOUCHER] no se env\u00eda la firma: "
								+ new Date());
						hashMap.put("signatureB64", "");
					}

					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//
					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null
							&& !transactionResponse.getData().isEmpty()) {
						String result = (String) transactionResponse.getData()
								.get("result");

						// For example "true" gives true, while "yes" or a missing result key gives
						// false.
						if (result != null && Boolean.valueOf(result)) {
							return true;
						} else {
							return false;
						}

					} else {
						// Returning false here means a lost connection reaches the listener as an
						// ordinary failed send, not as MESSAGE_ERROR_DEFAULT.
						return false;
					}
				}

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		sendVoucherTaks.execute();
	}

	/**
	 * Requests a refund of an earlier operation identified by secvence_referenceNumber. Unlike
	 * serviceAuthorization, no amount and no chip.* keys are sent. Any non-null data map, even an
	 * empty one, becomes a bean, and only responseCode 00 counts as success. A missing response or
	 * null data gives the default error.
	 */
	public static void serviceCancellation(final MPOSTransaction transaction,
			final MPOSMerchant merchant,
			final String secvence_referenceNumber,
			final ServiceManagerListener listener) {

		AsyncTask<Void, Void, MPOSResponseBean> refundTask = new AsyncTask<Void, Void, MPOSResponseBean>() {
			@Override
			protected MPOSResponseBean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					MPOSResponseBean responseBean = new MPOSResponseBean();
					responseBean.setAuthorizationCode("0444");
					responseBean.setCurrencyLabel("S/.");
					responseBean.setResponseSuccessful(true);
					responseBean.setVoucherType("CREDITO");
					responseBean.setMerchantId("01");
					responseBean.setBank("BANCO BEYOND");
					responseBean.setBatchNumber("02");
					responseBean.setCurrencyCode("590");
					responseBean.setLogicalTerminalId("1");
					responseBean.setHostMessage("MENSAJE DE PRUEBA");
					responseBean.setMerchantLocation("LIMA");
					responseBean.setTicketNumber("1313");
					responseBean.setMerchantId("01");
					responseBean.setTransactionLocalDate("10");
					responseBean.setTransactionAmount("40");
					responseBean.setTransactionLocalTime("10:10:10");
					responseBean.setTrack2("*******4444");
					responseBean.setTransactionUUID("3123213");
					responseBean.setVoucherPaymentsAmount("0");
					responseBean.setVoucherPaymentsNumber("0");
					responseBean.setPrizeMessage("Mensaje de prueba");

					// Navigation mode returns the same fixed bean as authorization, except that
					// its status is REFUND.
					responseBean.setStatusType("REFUND");

					responseBean.setCardMessage("CON EL USO DE MI CLAVE SECRETA AUTORIZO ESTA TRANSACCION");

					responseBean.setTransactionId(UUID.randomUUID().toString());

					return responseBean;
				} else {

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.refund");
					transactionRequest.setComment("<Revertir>");
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					hashMap.put("currencyCode", merchant.getCurrencyCode());
					hashMap.put("track2", transaction.getTrack2());
					hashMap.put("modoCaptura", transaction.getCapture());

					// The earlier operation's reference goes in retrievalReferenceNumber, while
					// referenceNumber carries the transaction's own reference, empty when null.
					hashMap.put("retrievalReferenceNumber",
							secvence_referenceNumber);

					if (transaction.getReferenceNumber() != null) {
						hashMap.put("referenceNumber", transaction
								.getReferenceNumber());
					} else {
						hashMap.put("referenceNumber", "");
					}

					if (transaction.getNumberOfPayments() > 0) {
						hashMap.put("numberOfPayments",
								transaction.getNumberOfPayments() + "");
					}

					if (transaction.getPinblock() != null) {
						hashMap.put("bloquePIN", transaction.getPinblock());
					}
					if (transaction.getKsn() != null) {
						hashMap.put("datosDUKPT", transaction.getKsn());
					}

					if (transaction.getTagsEmv() != null) {
						hashMap.put("datosEMVFULL", transaction.getTagsEmv());
					}

					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//

					String operatorId = merchant.getOperatorId();
					if (operatorId != null) {
						hashMap.put("operatorId", operatorId);
					}

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest,
							MPOSSessionObject.getInstance().getMposPinpadData(),
							hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						MPOSResponseBean responseBean = new MPOSResponseBean();

						// fill with common information
						fillResponseBean(transactionResponse.getData(),
								responseBean, merchant);

						String responseCode = (String) transactionResponse
								.getData().get("responseCode");

						// Only 00 approves a refund; 09 and 11, which approve an authorization,
						// count as failures here.
						if (responseCode != null
								&& responseCode.equals("00")) {
							responseBean.setResponseSuccessful(true);
						} else {

							// An empty data map leaves every reply field in the bean null, and the
							// prize message then carries a notice that the reference number is not
							// valid.
							if (transactionResponse.getData().isEmpty()) {
								responseBean
										.setPrizeMessage("N\u00famero de referencia no v\u00e1lido");
							}

							responseBean.setResponseSuccessful(false);
						}

						return responseBean;
					} else {
						return null;
					}

				}
			}

			// A declined refund still arrives through onServiceResponse, so callers read
			// responseSuccessful to tell it from an approval.
			@Override
			protected void onPostExecute(MPOSResponseBean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		refundTask.execute();
	}

	/**
	 * Fetches the operations of the current batch. The reply needs a batchNumber that is non-empty
	 * and not the text null, plus an operations string holding a JSON array whose every element
	 * has all the fields read below. Only operations with status AUTHORIZED, DENIED or REFUNDED in
	 * any case are kept, in reply order. Any other shape gives the default error.
	 */
	public static void serviceHistory(final MPOSMerchant merchant,
			final ServiceManagerListener listener) {

		AsyncTask<Void, Void, HistoryHeaderEntity> historyTask = new AsyncTask<Void, Void, HistoryHeaderEntity>() {
			@Override
			protected HistoryHeaderEntity doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Navigation mode returns batch 01 with five fixed operations, three of them
					// sharing ticket 235.
					HistoryHeaderEntity header = new HistoryHeaderEntity();
					header.setBatchNumber("01");
					List<HistoryEntity> operations = new ArrayList<HistoryEntity>();
					HistoryEntity entity = new HistoryEntity();
					entity.setTicketNumber("233");
					entity.setTransactionLocalDate("13/20/30");
					entity.setTransactionLocalTime("03:40:00");
					entity.setTransactionAmount("30.00");
					entity.setCurrencyLabel("S/.");
					entity.setBank("BCP");
					entity.setMerchantReference("123213213");

					entity.setStatusType("AUTHORIZED");

					operations.add(entity);

					entity = new HistoryEntity();
					entity.setTicketNumber("234");
					entity.setTransactionLocalDate("13/20/30");
					entity.setTransactionLocalTime("03:40:00");
					entity.setTransactionAmount("10.00");
					entity.setCurrencyLabel("S/.");
					entity.setBank("BCP");
					entity.setMerchantReference("123213213");

					entity.setStatusType("AUTHORIZED");

					operations.add(entity);

					entity = new HistoryEntity();
					entity.setTicketNumber("235");
					entity.setTransactionLocalDate("13/20/30");
					entity.setTransactionLocalTime("03:40:00");
					entity.setTransactionAmount("20.00");
					entity.setCurrencyLabel("S/.");
					entity.setBank("BCP");
					entity.setMerchantReference("123213213");

					entity.setStatusType("REFUNDED");

					operations.add(entity);

					entity = new HistoryEntity();
					entity.setTicketNumber("235");
					entity.setTransactionLocalDate("13/20/30");
					entity.setTransactionLocalTime("03:40:00");
					entity.setTransactionAmount("20.00");
					entity.setCurrencyLabel("S/.");
					entity.setBank("BCP");
					entity.setMerchantReference("123213213");

					entity.setStatusType("REFUNDED");

					operations.add(entity);

					entity = new HistoryEntity();
					entity.setTicketNumber("235");
					entity.setTransactionLocalDate("13/20/30");
					entity.setTransactionLocalTime("03:40:00");
					entity.setTransactionAmount("20.00");
					entity.setCurrencyLabel("S/.");
					entity.setBank("BCP");
					entity.setMerchantReference("123213213");

					entity.setStatusType("DENIED");

					operations.add(entity);

					header.setOperations(operations);

					return header;
				} else {

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.history");
					transactionRequest.setComment("Consultar Operaciones");
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest,
							MPOSSessionObject.getInstance().getMposPinpadData(),
							hashMap);

					// This header is replaced before it is returned when the batch is valid; on
					// every other path the method returns null instead.
					HistoryHeaderEntity header = new HistoryHeaderEntity();
					// ---------END CREATE TRANSACTION --------//
					if (transactionResponse != null
							&& transactionResponse.getData() != null) {
						String batchNumber = (String) transactionResponse
								.getData().get("batchNumber");
						String operations = (String) transactionResponse
								.getData().get("operations");

						// "07" passes, while "", "NULL" or a missing key gives the default error;
						// the text comparison rejects a literal "null" string as well as a real
						// null.
						if (batchNumber != null && batchNumber.length() > 0
								&& !batchNumber.equalsIgnoreCase("null")) {
							header = new HistoryHeaderEntity();
							HistoryEntity entity = null;
							List<HistoryEntity> listEntity = new ArrayList<HistoryEntity>();
							// set batch number
							header.setBatchNumber(batchNumber);

							// A batch without its operations reports the default error.
							if (operations == null) {
								return null;
							}

							try {
								JSONArray jsonOperations = new JSONArray(
										operations);

								for (int i = 0; i < jsonOperations.length(); i++) {
									JSONObject jsonObject = jsonOperations
											.getJSONObject(i);
									entity = new HistoryEntity();

									entity.setBank(jsonObject
											.getString("bank"));
									entity.setTransactionAmount(jsonObject
											.getString("amount"));
									entity.setBatchNumber(jsonObject
											.getString("batch"));
									entity.setCurrencyLabel(jsonObject
											.getString("currencyLabel"));
									entity.setTrack2(jsonObject
											.getString("track2"));
									entity.setMerchantReference(jsonObject
											.getString("referenceNumber"));

									// A reference that is null or the text null is shown as a
									// dash.
									if (entity.getMerchantReference() == null
											|| entity
													.getMerchantReference()
													.equals("null")) {
										entity.setMerchantReference("-");
									}

									entity.setStatusType(jsonObject
											.getString("status"));
									entity.setTicketNumber(jsonObject
											.getString("ticket"));
									entity.setTransactionLocalDate(jsonObject
											.getString("transactionDate"));
									entity.setTransactionLocalTime(jsonObject
											.getString("transactionTime"));

									entity.setTransactionUUID(jsonObject.getString("transactionUUID"));

									// Any other status, such as PENDING, is skipped without error;
									// the status cannot be null because getString throws on a
									// missing key instead.
									if (entity
											.getStatusType()
											.equalsIgnoreCase(
													"AUTHORIZED")
											|| entity
													.getStatusType()
													.equalsIgnoreCase(
															"DENIED")
											|| entity
													.getStatusType()
													.equalsIgnoreCase(
															"REFUNDED")) {
										listEntity.add(entity);
									}

								}
								// An array with no kept entries still yields a header with an
								// empty list, and that header reaches onServiceResponse.
								header.setOperations(listEntity);
								return header;

							} catch (JSONException e) {
								// One malformed element discards the whole list and reports the
								// default error, rather than skipping just that entry.
								e.printStackTrace();
								return null;
							}
						} else {
							return null;
						}

					}

					// Reached when the response or its data map is null.
					return null;
				}
			}

			@Override
			protected void onPostExecute(HistoryHeaderEntity result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};

		};

		historyTask.execute();
	}

	/**
	 * Fetches a stored voucher by transaction UUID and fills a bean from the reply through
	 * fillResponseBean, using the given merchant for the merchant fields. A null response or data
	 * map gives the default error. An empty map yields a bean with null reply fields, marked
	 * unsuccessful.
	 */
	public static void serviceGetVoucher(
			final String transactionUUIDStringEntity,
			final MPOSMerchant merchant, final ServiceManagerListener listener) {

		AsyncTask<Void, Void, MPOSResponseBean> getVoucherTask = new AsyncTask<Void, Void, MPOSResponseBean>() {
			@Override
			protected MPOSResponseBean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					MPOSResponseBean responseBean = new MPOSResponseBean();
					responseBean.setAuthorizationCode("0444");
					responseBean.setCurrencyLabel("S/.");
					responseBean.setResponseSuccessful(true);
					responseBean.setVoucherType("CREDITO");
					responseBean.setMerchantId("01");
					responseBean.setBank("BANCO BEYOND");
					responseBean.setBatchNumber("02");
					responseBean.setCurrencyCode("590");
					responseBean.setLogicalTerminalId("1");
					responseBean.setHostMessage("MENSAJE DE PRUEBA");
					responseBean.setMerchantLocation("LIMA");
					responseBean.setTicketNumber("1313");
					responseBean.setMerchantId("01");
					responseBean.setTransactionLocalDate("10");
					responseBean.setTransactionAmount("40");
					responseBean.setTransactionLocalTime("10:10:10");
					responseBean.setTrack2("*******4444");
					responseBean.setTransactionUUID("3123213");
					responseBean.setVoucherPaymentsAmount("0");
					responseBean.setVoucherPaymentsNumber("0");
					responseBean.setPrizeMessage("Mensaje de prueba");

					responseBean.setStatusType("AUTHORIZED");

					responseBean.setCardMessage("CON EL USO DE MI CLAVE SECRETA AUTORIZO ESTA TRANSACCION");

					responseBean.setTransactionId(UUID.randomUUID().toString());

					return responseBean;
				} else {

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.getVoucher");
					transactionRequest.setComment("<Obtener Voucher>");
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// The UUID is sent exactly as passed, with no null or empty check.
					hashMap.put("transactionUUID",
							transactionUUIDStringEntity);

					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//

					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest,
							MPOSSessionObject.getInstance().getMposPinpadData(),
							hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						MPOSResponseBean responseBean = new MPOSResponseBean();

						// fill with common information
						fillResponseBean(transactionResponse.getData(),
								responseBean, merchant);

						String result = (String) transactionResponse.getData()
								.get("result");

						// Success comes from the reply's result text rather than a response code:
						// "true" in any case gives true, anything else or no key gives false.
						if (result != null && Boolean.valueOf(result)) {
							responseBean.setResponseSuccessful(true);
						} else {
							responseBean.setResponseSuccessful(false);
						}

						return responseBean;
					} else {
						return null;
					}

				}
			}

			@Override
			protected void onPostExecute(MPOSResponseBean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};

		};

		getVoucherTask.execute();
	}

	/**
	 * Emails the voucher of a known transaction UUID. Unlike serviceSendVoucher it sends no DNI or
	 * signature and passes the email through even when null. It also checks the envelope response
	 * code.
	 */
	public static void serviceSendVoucherByUUID(final String strVoucherEmail,
			final String strTransactionUUID,
			final ServiceManagerListener listener) {
		AsyncTask<Void, Void, Boolean> sendVoucherTaks = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return true;
				} else {

					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.sendVoucherByUUID");
					transactionRequest.setComment("Send Voucher UUID");
					// terminalId
					MPOSPinpadData pinpadData = MPOSSessionObject.getInstance()
							.getMposPinpadData();
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// Neither value is checked here, so null arguments are put into the map as
					// they are.
					hashMap.put("transactionUUID", strTransactionUUID);

					hashMap.put("voucherEmail", strVoucherEmail);

					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//
					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						// The envelope code is checked before result: code 0 with result "false"
						// reaches onServiceResponse(false), while code 1 reaches onServiceError
						// with the default message.
						if (transactionResponse.getResponseCode() == 0) {

							String result = (String) transactionResponse
									.getData().get("result");

							if (result != null && Boolean.valueOf(result)) {
								return true;
							} else {
								return false;
							}

						} else {
							return null;
						}
					} else {
						return null;
					}

				}

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		sendVoucherTaks.execute();
	}

	/**
	 * Asks the server to reset the passkey of the operator identified by a DNI. With envelope code
	 * 0, a result of TRUE in any case gives true and any other text gives false. A missing
	 * response, null data, nonzero code or absent result gives null.
	 */
	public static void serviceResetPassKey(final String strDni,
			final ServiceManagerListener listener) {
		AsyncTask<Void, Void, Boolean> resetPassKeyTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return true;
				} else {
					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.resetPasskey");
					transactionRequest.setComment("Reset Passkey");
					// terminalId
					MPOSPinpadData pinpadData = MPOSSessionObject.getInstance()
							.getMposPinpadData();
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// The DNI is sent under operatorId, the same key serviceRegisterMerchant uses
					// for its operator.
					hashMap.put("operatorId", strDni);
					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//
					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						if (transactionResponse.getResponseCode() == 0) {

							String result = (String) transactionResponse
									.getData().get("result");

							if (result != null) {
								// only TRUE counts as success
								if (result.equalsIgnoreCase("TRUE")) {
									return true;
								} else {
									return false;
								}
							}

						}
					}

				}
				// Shared fallthrough for every non-navigation path that did not return true or
				// false above.
				return null;

			}

			// Unlike the other tasks, false goes to onServiceError with a DNI-not-found message,
			// so onServiceResponse only ever receives true here.
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						if (result) {
							listener.onServiceResponse(result);
						} else {
							// error when the dni is not recognized
							listener.onServiceError("DNI no encontrado");
						}

					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		resetPassKeyTask.execute();
	}

	/**
	 * Changes an operator's passkey, sending the DNI as operatorId with the new and old passkeys.
	 * With envelope code 0 the result text TRUE in any case gives true and other text gives false.
	 * A missing response, null data, nonzero code or absent result gives null and the default
	 * error.
	 */
	public static void serviceChangePassKey(final String strNewPassKey,
			final String strOldPassKey, final String strDni,
			final ServiceManagerListener listener) {
		AsyncTask<Void, Void, Boolean> changePassKeyTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return true;
				} else {
					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.changePasskey");
					transactionRequest.setComment("Change Passkey");
					// terminalId
					MPOSPinpadData pinpadData = MPOSSessionObject.getInstance()
							.getMposPinpadData();
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// The new passkey uses the same passkey key as login and terminal setup; the
					// previous one travels as oldPasskey.
					hashMap.put("operatorId", strDni);
					hashMap.put("passkey", strNewPassKey);
					hashMap.put("oldPasskey", strOldPassKey);
					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//
					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					// ---------END CREATE TRANSACTION --------//

					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						if (transactionResponse.getResponseCode() == 0) {

							String result = (String) transactionResponse
									.getData().get("result");

							if (result != null) {
								if (result.equalsIgnoreCase("TRUE")) {
									return true;
								} else {
									return false;
								}
							}

						}
					}
				}

				return null;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						// Both true and false go to onServiceResponse here, unlike
						// serviceResetPassKey; only a null result becomes an error.
						listener.onServiceResponse(result);
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		changePassKeyTask.execute();
	}

	/**
	 * Signs an operator in with DNI and passkey and returns a LoginEntity holding the resetPasskey
	 * flag and a merchant built from the first terminal, read the same way as in
	 * serviceCheckTerminal. Status NOT FOUND or INVALID TOKEN yields an entity with an error
	 * message that onPostExecute sends to onServiceError. A missing response, nonzero code, empty
	 * data, missing or empty terminals or any parse exception gives null and the default error.
	 */
	public static void serviceLogin(final String strDni,
			final String strNewPassKey, final ServiceManagerListener listener) {
		AsyncTask<Void, Void, LoginEntity> loginTask = new AsyncTask<Void, Void, LoginEntity>() {
			@Override
			protected LoginEntity doInBackground(Void... params) {

				if (MPOSSessionObject.IS_ONLY_NAVIGATION) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Navigation mode returns a fixed merchant stamped with the device's current
					// time, leaving the reset flag and error message unset.
					LoginEntity loginData = new LoginEntity();

					MPOSMerchant merchant = new MPOSMerchant();
					// merchant info
					merchant.setCurrencyCode("456");
					merchant.setCurrencyLabel("S/");
					merchant.setIsRestaurant(false);
					merchant.setMerchantId("2");
					merchant.setMerchantName("EMPRESA PRUEBA");
					merchant.setStatus("INITIALIZED");
					merchant.setVersionApp("1.0");
					merchant.setCurrentTimeResponse(new Date());

					// loginData info
					loginData.setMposMerchant(merchant);

					return loginData;

				} else {
					// --------- CREATE TRANSACTION --------//
					TransactionRequest transactionRequest = new TransactionRequest();
					transactionRequest.setApp("mPOS.signonStandalone");
					transactionRequest.setComment("Login StandAlone");
					// terminalId
					MPOSPinpadData pinpadData = MPOSSessionObject.getInstance()
							.getMposPinpadData();
					// ----------------- SET DEFAULT FIELDS ----------------------//
					HashMap<String, Object> hashMap = new HashMap<String, Object>();

					// for this request we need to send dni and passkey
					hashMap.put("dni", strDni);
					hashMap.put("passkey", strNewPassKey);
					// ----------------- END SET DEFAULT FIELDS
					// ----------------------//
					TransactionResponse transactionResponse = sendTransaction(
							transactionRequest, pinpadData, hashMap);

					// ---------END CREATE TRANSACTION --------//
					LoginEntity loginData = null;
					if (transactionResponse != null
							&& transactionResponse.getData() != null) {

						if (transactionResponse.getResponseCode() == 0) {

							if (!transactionResponse.getData().isEmpty()) {
								// success case
								HashMap<String, Object> data = transactionResponse
										.getData();

								String status = null;
								String signon = (String) data
										.get("signon");
								String terminals = (String) data
										.get("terminals");
								String operatorVersion = (String) data
										.get("version.app");
								String result = (String) data
										.get("status");
								JSONArray terminalArray = null;
								MPOSMerchant merchant;

								try {

									boolean signonResult = false;

									if (signon != null
											&& signon.equalsIgnoreCase("TRUE")) {
										signonResult = true;
									}

									loginData = new LoginEntity();

									// result is the reply's status; if that key is absent this
									// call throws NullPointerException, which the broad catch
									// below turns into the default error.
									if (result
											.equalsIgnoreCase("NOT FOUND")) {
										loginData
												.setErrorMessage("DNI no encontrado");
									} else if (result
											.equalsIgnoreCase("INVALID TOKEN")) {
										loginData
												.setErrorMessage("La contrase\u00f1a es incorrecta");
									} else {

										if (terminals == null) {
											return null;
										}

										terminalArray = new JSONArray(
												terminals);

										if (terminalArray.length() == 0) {
											return null;
										}

										// Boolean.parseBoolean sets the flag only for "true" in
										// any case, so an absent key leaves reset off.
										String strResetPassKey = (String) data
												.get("resetPasskey");
										loginData
												.setResetPassKey(Boolean
														.parseBoolean(strResetPassKey));

										// only the first terminal is used
										for (int i = 0; i < terminalArray
												.length(); i++) {
											JSONObject terminal = terminalArray
													.getJSONObject(i);

											merchant = new MPOSMerchant();

											merchant.setCurrentTimeResponse(transactionResponse
													.getEcoreDateTime());

											status = terminal
													.getString("status");
											merchant.setStatus(status);

											merchant.setCurrencyCode(terminal
													.getString("currencyCode"));
											merchant.setCurrencyLabel(terminal
													.getString("currencySymbol"));
											merchant.setMerchantName(terminal
													.getString("merchantName"));
											merchant.setMerchantId(terminal
													.getString("merchantId"));
											merchant.setMerchantLocation(terminal
													.getString("merchantLocation"));
											merchant.setIsRestaurant(terminal
													.getBoolean("restaurant"));
											merchant.setOperatorId(terminal
													.getString("operatorId"));
											merchant.setVersionApp(operatorVersion);

											loginData.setMposMerchant(merchant);

											// Returns on the first loop pass, so only the first
											// terminal becomes the login merchant.
											return loginData;
										}

										return null;

									}
								} catch (Exception e) {
									// The catch takes any exception, not only JSONException, so a
									// missing status and a malformed terminal both end as null.
									loginData = null;
									e.printStackTrace();
								}

							}

						}
					}

					// Here this holds the error-message entity for NOT FOUND or INVALID TOKEN, or
					// null on every other path that did not return earlier.
					return loginData;
				}
			}

			@Override
			protected void onPostExecute(LoginEntity result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result != null) {
						// A message of length zero counts as no error, so only a non-empty message
						// diverts the entity to onServiceError.
						if (result.getErrorMessage() == null
								|| result.getErrorMessage().length() <= 0) {
							listener.onServiceResponse(result);
						} else {
							listener.onServiceError(result.getErrorMessage());
						}
					} else {
						listener.onServiceError(MESSAGE_ERROR_DEFAULT);
					}
				}
			};
		};

		loginTask.execute();
	}
}
