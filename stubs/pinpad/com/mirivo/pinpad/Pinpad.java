/*
 * Stand-in for the pinpad maker's device SDK (the Pinpad class that talks to the pinpad over its
 * Bluetooth serial link). No device is rebuilt here: this is a plain pinpad with only the members
 * the library calls. It shows texts on its screen, holds the card that the run presents, answers
 * the EMV steps from the card's tags and its own terminal data, and completes PIN entry with what
 * the run types. Its "encrypted" outputs are the plain bytes.
 *
 * What the cardholder does is given by the run: swipeCard, insertCard / removeCard, typePin /
 * cancelPin / timeoutPin, scanBarcode. The device identity is set with setDeviceIdentity before
 * the connection is opened.
 */
package com.mirivo.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Pinpad {

	public interface PINEntryCompleteListener {
		void onPINEntryComplete(int status);
	}

	public interface BarcodeListener {
		void onBarcodeRead();
	}

	public interface SmartCardListener {
		void onSmartCardChanged(boolean inserted);
	}

	// EMV status and result codes, and PIN entry statuses.
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_NO_CARD = 1;
	private static final int STATUS_DATA_NOT_FOUND = 2;
	private static final int STATUS_INVALID_ATR = 3;
	private static final int STATUS_PIN_TIMEOUT = 9;
	private static final int STATUS_ONLINE = 13;
	private static final int STATUS_DENIED = 15;
	private static final int STATUS_PIN_CANCEL = 18;

	private static final int CARD_STRIPE = 0x1;
	private static final int CARD_CHIP = 0x2;

	private static final String CANCEL = "CANCEL";
	private static final String TIMEOUT = "TIMEOUT";

	/** Tags whose value is text (an/ans); all others are given and read as hex digits. */
	private static final int[] TEXT_TAGS = { 0x50, 0x8A, 0x5F20, 0x9F12 };

	private static String deviceSerial;
	private static String cpuSerial;
	/** DUKPT transaction counter; kept for the process as the device's memory would keep it. */
	private static int ksnCounter;

	private String screen = "";
	private String stripe;
	private boolean swiped;
	private Map<Integer, byte[]> card;
	private boolean powered;
	private final Map<Integer, byte[]> emvData = new HashMap<Integer, byte[]>();
	private int lastStatus;
	private int lastResult;
	private SmartCardListener smartCardListener;
	private BarcodeListener barcodeListener;
	private Barcode barcode;
	private String enteredPin;
	private final BlockingQueue<String> cardholderPin = new LinkedBlockingQueue<String>();

	/**
	 * Opens the pinpad over its serial link. The stand-in does not read the streams: the device is
	 * this object.
	 */
	public Pinpad(InputStream in, OutputStream out) {
	}

	// ---- The run's side: the device's identity and what the cardholder does ----

	/** Identity reported by the devices opened from now on (serial, CPU serial). */
	public static synchronized void setDeviceIdentity(String serial, String cpu) {
		deviceSerial = serial;
		cpuSerial = cpu;
	}

	/** Swipes a stripe card whose track 2 is ASCII, e.g. "4111111111111111=28122011234". */
	public synchronized void swipeCard(String track2) {
		stripe = track2;
		swiped = true;
		notifyAll();
	}

	/** Inserts a chip card with its EMV tags (0x57 holds the ASCII track 2, 0x5A the BCD PAN). */
	public void insertCard(Map<Integer, byte[]> tags) {
		SmartCardListener listener;
		synchronized (this) {
			card = new HashMap<Integer, byte[]>(tags);
			powered = false;
			listener = smartCardListener;
			notifyAll();
		}
		if (listener != null)
			listener.onSmartCardChanged(true);
	}

	public void removeCard() {
		SmartCardListener listener;
		synchronized (this) {
			card = null;
			powered = false;
			listener = smartCardListener;
		}
		if (listener != null)
			listener.onSmartCardChanged(false);
	}

	/** The cardholder types a PIN and presses enter, now or at the next PIN prompt. */
	public void typePin(String pin) {
		cardholderPin.add(pin);
	}

	public void cancelPin() {
		cardholderPin.add(CANCEL);
	}

	/** The cardholder lets the PIN prompt run out of time. */
	public void timeoutPin() {
		cardholderPin.add(TIMEOUT);
	}

	public void scanBarcode(String type, String data) {
		BarcodeListener listener;
		synchronized (this) {
			barcode = new Barcode(type, data);
			listener = barcodeListener;
		}
		if (listener != null)
			listener.onBarcodeRead();
	}

	/** The text the screen shows now. */
	public synchronized String getScreenText() {
		return screen;
	}

	// ---- Device ----

	public synchronized DeviceInfo getInformation() throws IOException {
		return new DeviceInfo(deviceSerial, cpuSerial);
	}

	public synchronized void uiClearScreen() throws IOException {
		screen = "";
	}

	public synchronized void uiShowText(String text) throws IOException {
		screen = text;
	}

	/**
	 * Waits up to timeout ms for a card. Returns 0x2 while a chip card is inserted, 0x1 once for
	 * each swipe, 0 when no card came.
	 */
	public synchronized int waitCard(int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (card == null && !swiped && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			left = end - System.currentTimeMillis();
		}
		int status = 0;
		if (card != null)
			status |= CARD_CHIP;
		if (swiped)
			status |= CARD_STRIPE;
		swiped = false;
		return status;
	}

	public synchronized void setSmartCardListener(SmartCardListener listener) {
		smartCardListener = listener;
	}

	public synchronized void setBarcodeListener(BarcodeListener listener) {
		barcodeListener = listener;
	}

	public synchronized Barcode barGetBarcodeData() throws IOException {
		if (barcode == null)
			throw new PinpadException("No barcode read");
		return barcode;
	}

	// ---- Smart card ----

	public synchronized void scCardPowerOff(int slot) throws IOException {
		powered = false;
	}

	/** Powers the inserted card and returns its ATR (direct convention, no interface bytes). */
	public synchronized byte[] scCardPowerOn(int slot) throws PinpadException {
		if (card == null)
			throw new PinpadException("No card in slot " + slot);
		powered = true;
		return new byte[] { 0x3B, 0x00 };
	}

	// ---- Magnetic stripe ----

	/** The last swipe's track 2: one leading length byte, then the ASCII data. */
	public synchronized byte[] msGetCardData3DESCBC(int keyIndex, int iv) throws PinpadException {
		byte[] track = stripeTrack2().getBytes();
		byte[] data = new byte[track.length + 1];
		data[0] = (byte) track.length;
		System.arraycopy(track, 0, data, 1, track.length);
		return data;
	}

	/** The last swipe's PAN with all but the first and last digits masked. */
	public synchronized byte[] msGetMaskedCardData(int first, int last, int maskChar) throws PinpadException {
		String pan = stripeTrack2().split("=")[0];
		char mask = maskChar == 0 ? '*' : (char) maskChar;
		StringBuilder masked = new StringBuilder(pan.substring(0, first));
		for (int i = first; i < pan.length() - last; i++)
			masked.append(mask);
		masked.append(pan.substring(pan.length() - last));
		return masked.toString().getBytes();
	}

	/** The cardholder name of track 1; the stand-in's swipes carry track 2 only, so it is empty. */
	public synchronized String msGetCardholder() throws PinpadException {
		stripeTrack2();
		return "";
	}

	private String stripeTrack2() throws PinpadException {
		if (stripe == null)
			throw new PinpadException("No card swiped");
		return stripe;
	}

	// ---- EMV ----

	public synchronized int emvGetLastStatus() {
		return lastStatus;
	}

	public synchronized int emvGetLastResult() {
		return lastResult;
	}

	/** Checks the ATR and starts an EMV transaction on the inserted card. */
	public synchronized void emvATRValidation(boolean start, byte[] atr) throws IOException {
		if (!cardReady())
			return;
		if (atr == null || atr.length < 2 || (atr[0] != 0x3B && atr[0] != 0x3F)) {
			lastStatus = STATUS_INVALID_ATR;
			return;
		}
		emvData.clear();
		emvData.putAll(card);
		emvData.put(0x95, new byte[5]);
		emvData.put(0x9A, hexToBytes(new SimpleDateFormat("yyMMdd").format(new Date())));
		byte[] unpredictable = new byte[4];
		new SecureRandom().nextBytes(unpredictable);
		emvData.put(0x9F37, unpredictable);
		lastStatus = STATUS_SUCCESS;
	}

	/** No offline data authentication is done; the TVR says so. */
	public synchronized void emvAuthentication(boolean online) throws IOException {
		if (cardReady())
			emvData.get(0x95)[0] |= 0x80;
	}

	/** Sets "expired application" in the TVR when the card's expiry date (5F24) is past. */
	public synchronized void emvProcessRestrictions() throws IOException {
		if (!cardReady())
			return;
		// Only the expiry date is checked. EMV processing restrictions also flag an application
		// version mismatch, usage control, and an effective date (5F25) not yet reached.
		byte[] expiry = emvData.get(0x5F24);
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		if (expiry != null && bytesToHex(expiry).compareTo(today) < 0)
			emvData.get(0x95)[1] |= 0x40;
	}

	/** Sets "floor limit exceeded" in the TVR when the amount (9F02) reaches the floor limit (9F1B). */
	public synchronized void emvTerminalRisk(boolean randomSelection) throws IOException {
		if (!cardReady())
			return;
		// The randomSelection argument is ignored and no velocity check is made, though EMV
		// terminal risk management includes both.
		byte[] amount = emvData.get(0x9F02);
		byte[] floorLimit = emvData.get(0x9F1B);
		long limit = floorLimit == null ? 0 : Long.parseLong(bytesToHex(floorLimit), 16);
		if (amount != null && Long.parseLong(bytesToHex(amount)) >= limit)
			emvData.get(0x95)[3] |= 0x80;
	}

	/** Cardholder verification: the card's first CVM rule (8E) goes to the CVM results (9F34). */
	public synchronized void emvGetAuthenticationMethod() throws IOException {
		if (!cardReady()) {
			lastResult = STATUS_NO_CARD;
			return;
		}
		byte[] cvmList = emvData.get(0x8E);
		// EMV takes the rules in order and uses the first whose condition (the rule's second byte)
		// is met. This stub takes the first rule whatever its condition and performs no
		// verification.
		if (cvmList != null && cvmList.length >= 10)
			emvData.put(0x9F34, new byte[] { cvmList[8], cvmList[9], 0x00 });
		else
			emvData.put(0x9F34, new byte[] { 0x3F, 0x00, 0x00 });
		lastResult = STATUS_SUCCESS;
	}

	/** Denied for an expired card, otherwise online: the mPOS authorizes every sale online. */
	public synchronized void emvMakeTransactionDecision() throws IOException {
		if (cardReady())
			lastStatus = (emvData.get(0x95)[1] & 0x40) != 0 ? STATUS_DENIED : STATUS_ONLINE;
	}

	/**
	 * GENERATE AC: type 0 AAC, 1 TC, 2 ARQC. The card counts the ATC (9F36) and the cryptogram
	 * (9F26) is a digest of the amount, PAN, ATC, TVR, date and unpredictable number.
	 */
	public synchronized void emvGenerateCertificate(int type, int cdol) throws IOException {
		if (!cardReady())
			return;
		// The cdol argument is ignored. A card computes this cryptogram with its own secret key,
		// whereas this digest uses no key, so no issuer can verify it.
		byte[] atc = card.get(0x9F36);
		int count = atc == null ? 1 : (((atc[0] & 0xFF) << 8) | (atc[1] & 0xFF)) + 1;
		atc = new byte[] { (byte) (count >> 8), (byte) count };
		card.put(0x9F36, atc);
		emvData.put(0x9F36, atc);
		emvData.put(0x9F27, new byte[] { (byte) (type == 2 ? 0x80 : type == 1 ? 0x40 : 0x00) });
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (int tag : new int[] { 0x9F02, 0x5A, 0x9F36, 0x95, 0x9A, 0x9F37, 0x9F27 }) {
				byte[] value = emvData.get(tag);
				if (value != null)
					digest.update(value);
			}
			emvData.put(0x9F26, Arrays.copyOf(digest.digest(), 8));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** Sets a tag of the transaction: text for text tags, hex digits for the others. */
	public synchronized void emvSetDataAsString(int tag, String value) throws IOException {
		if (!cardReady())
			return;
		emvData.put(tag, isTextTag(tag) ? value.getBytes() : hexToBytes(value));
	}

	/** A tag of the transaction as text or hex digits; null (and a failed status) when absent. */
	public synchronized String emvGetDataAsString(int tag) throws IOException {
		if (!cardReady())
			return null;
		byte[] value = emvData.get(tag);
		if (value == null) {
			lastStatus = STATUS_DATA_NOT_FOUND;
			return null;
		}
		return isTextTag(tag) ? new String(value) : bytesToHex(value);
	}

	/**
	 * The values of the listed tags (BER-TLV tag numbers, one after another), concatenated. A
	 * tag that is absent is left out and fails the status.
	 */
	public synchronized byte[] emvGetTags3DESCBC(int keyIndex, int format, byte[] tags) throws IOException {
		if (!cardReady())
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < tags.length; i++) {
			int tag = tags[i] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					i++;
					tag = (tag << 8) | (tags[i] & 0xFF);
				} while ((tags[i] & 0x80) != 0);
			}
			byte[] value = emvData.get(tag);
			if (value == null)
				lastStatus = STATUS_DATA_NOT_FOUND;
			else
				out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}

	/** Sets the status for an EMV step: success with a powered card, failure without one. */
	private boolean cardReady() {
		boolean ready = card != null && powered;
		lastStatus = ready ? STATUS_SUCCESS : STATUS_NO_CARD;
		return ready;
	}

	private static boolean isTextTag(int tag) {
		for (int text : TEXT_TAGS)
			if (text == tag)
				return true;
		return false;
	}

	// ---- PIN ----

	/**
	 * Shows the prompt and waits, on the device's own thread, for the cardholder: a typed PIN
	 * gives status 0, a cancel 18, no answer within timeout seconds 9.
	 */
	public void uiEnterPinAsync(int keyIndex, int mode, final int timeout, final char echo, final String prompt,
			final PINEntryCompleteListener listener) throws IOException {
		uiShowText(prompt);
		new Thread("pinpad-pin-entry") {
			public void run() {
				int status;
				try {
					String answer = cardholderPin.poll(timeout, TimeUnit.SECONDS);
					if (answer == null || answer.equals(TIMEOUT)) {
						status = STATUS_PIN_TIMEOUT;
					} else if (answer.equals(CANCEL)) {
						status = STATUS_PIN_CANCEL;
					} else {
						synchronized (Pinpad.this) {
							enteredPin = answer;
							char[] stars = new char[answer.length()];
							Arrays.fill(stars, echo);
							screen = prompt + "\n" + new String(stars);
						}
						status = STATUS_SUCCESS;
					}
				} catch (InterruptedException e) {
					status = STATUS_PIN_CANCEL;
				}
				listener.onPINEntryComplete(status);
			}
		}.start();
	}

	/** Next DUKPT KSN: FFFF, the serial's digits in BCD (5 bytes), a 21-bit counter. */
	public byte[] dukptGenerateKeyOnline(int keyIndex) throws IOException {
		String digits;
		int counter;
		synchronized (Pinpad.class) {
			digits = String.valueOf(deviceSerial).replaceAll("[^0-9]", "");
			// The counter only counts up and wraps to 0 after 0x1FFFFF. ANSI X9.24 DUKPT skips
			// counter values with more than ten 1 bits and stops the device when they run out.
			counter = ++ksnCounter & 0x1FFFFF;
		}
		digits = ("0000000000" + digits).substring(digits.length());
		byte[] ksn = new byte[10];
		ksn[0] = (byte) 0xFF;
		ksn[1] = (byte) 0xFF;
		System.arraycopy(hexToBytes(digits), 0, ksn, 2, 5);
		ksn[7] = (byte) (counter >> 16);
		ksn[8] = (byte) (counter >> 8);
		ksn[9] = (byte) counter;
		return ksn;
	}

	/**
	 * The PIN block of the last entered PIN, in plain ISO 9564 format 0 (PIN field XOR PAN
	 * field). The PAN is the given one, or the card's when pan is null.
	 */
	public synchronized byte[] uiVerifyPINOnline(int keyIndex, int keyType, byte[] workingKey, int format, byte[] pan)
			throws IOException {
		if (enteredPin == null)
			throw new PinpadException("No PIN entered");
		if (format != 0)
			throw new PinpadException("PIN block format not supported: " + format);
		String panDigits = pan != null ? new String(pan) : cardPan();
		String pinField = "0" + Integer.toHexString(enteredPin.length()) + enteredPin + "FFFFFFFFFFFFFF";
		String account = panDigits.substring(0, panDigits.length() - 1);
		account = ("000000000000" + account).substring(account.length());
		byte[] block = hexToBytes(pinField.substring(0, 16));
		byte[] panField = hexToBytes("0000" + account);
		for (int i = 0; i < block.length; i++)
			block[i] ^= panField[i];
		enteredPin = null;
		return block;
	}

	private String cardPan() throws PinpadException {
		if (card != null) {
			if (card.get(0x5A) != null)
				return bytesToHex(card.get(0x5A)).replace("F", "");
			if (card.get(0x57) != null)
				return new String(card.get(0x57)).split("=")[0];
		}
		return stripeTrack2().split("=")[0];
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
