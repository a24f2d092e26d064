/*
 * Serializable, mutable holder for one card payment: the amount, reference and ticket numbers,
 * instalment count, whether PIN or chip is required, and captured card data such as masked card,
 * track 2, PIN block, KSN, AID, signature and EMV tags. Each field is read and written only
 * through its own getter and setter, with no checks or conversion, so any value passed in is
 * stored as given. Until set, strings are null, numbers zero and flags false.
 */
package pe.telteza.visanet.manager;

import java.io.Serializable;

public class MPOSTransaction implements Serializable{

	/**
	 * Kept as a float, so the amount is stored in binary floating point rather than as exact
	 * decimal units.
	 */
	private float amount;
	private String referenceNumber;
	private String ticketNumber;
	private int numberOfPayments;
	private boolean requirePin;
	private boolean requireChip;
	private String maskCard;
	private String capture;
	private String pinblock; 
	private String track2;
	private String ksn;
	private String app;
	private String aid;
	private String sign;
	private String tagsEmv;
	/**
	 * Read through isValid but written through setIsValid, so callers must use that setter name.
	 */
	private boolean valid;

	public String getMaskCard() {
		return maskCard;
	}

	public void setMaskCard(String maskCard) {
		this.maskCard = maskCard;
	}

	public String getCapture() {
		return capture;
	}

	public void setCapture(String capture) {
		this.capture = capture;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public boolean isRequirePin() {
		return requirePin;
	}

	public void setRequirePin(boolean requirePin) {
		this.requirePin = requirePin;
	}
	
	public boolean isRequireChip() {
		return requireChip;
	}

	public void setRequireChip(boolean requireChip) {
		this.requireChip = requireChip;
	}

	public String getPinblock() {
		return pinblock;
	}

	public void setPinblock(String pinblock) {
		this.pinblock = pinblock;
	}

	public String getKsn() {
		return ksn;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getTagsEmv() {
		return tagsEmv;
	}

	public void setTagsEmv(String tagsEmv) {
		this.tagsEmv = tagsEmv;
	}

	public int getNumberOfPayments() {
		return numberOfPayments;
	}

	public void setNumberOfPayments(int numberOfPayments) {
		this.numberOfPayments = numberOfPayments;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * The setter name does not mirror the isValid getter; it writes the same valid field.
	 */
	public void setIsValid(boolean isValid) {
		this.valid = isValid;
	}
}
