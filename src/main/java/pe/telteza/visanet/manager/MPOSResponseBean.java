/*
 * Serializable result that MPOSManagerSession.parseResult reads from the result Intent under
 * PARAM_MPOS_RESPONSE and hands to the authorization, cancellation or history listener. It carries
 * transaction identifiers, amounts, dates and times, terminal and batch data, prize data, card and
 * voucher details, host response data and merchant fields. All of these are strings except two
 * booleans, with plain getters and setters that neither validate nor convert. Only isDebit derives
 * a value, and toString lists every declared field by reflection.
 */
package pe.telteza.visanet.manager;

import java.io.Serializable;
import java.lang.reflect.Field;

@SuppressWarnings("unused")
public class MPOSResponseBean implements Serializable {
    private String voucherEmail;
    private String ticketNumber;
    private String traceNumber;
    private String statusType;
    private String authorizationCode;
    private String processingCode;
    private String voucherPaymentsAmount;
    private String discountAmount;
    private String transactionLocalDate;
    private String retrievalReferenceNumber;
    private String terminalId;
    private String logicalTerminalId;
    /**
     * Response code and host message are kept separately as strings, and nothing in this class
     * interprets either of them.
     */
    private String responseCode;
    private String transactionUUID;
    private String bank;
    private String prizeMessage;
    /**
     * Held as text, and this class never parses or rounds it; the float given to
     * MPOSManagerSession.authorize is not stored here.
     */
    private String transactionAmount;
    private String prizeCode;
    private String merchantReference;
    private String batchNumber;
    private String track2;
    /**
     * Read by isDebit, the only method whose result depends on a field's content.
     */
    private String voucherType;
    private String prizeType;
    /**
     * Date and time are two separate strings with no format enforced here, so any combining or
     * parsing is left to the caller.
     */
    private String transactionLocalTime;
    private String version;
    private String transactionId;
    private String voucherPaymentsNumber;
    private String tApp;
    private String tAid;
    private String tCT;
    private String processData;
    private String voucherDni;
    private String hostMessage;
    /**
     * Primitive flags default to false, so a fresh bean reports not successful and no chip needed.
     * toString prints this field as isResponseSuccessful, while its bean accessors expose it as
     * responseSuccessful.
     */
    private boolean isResponseSuccessful;
    /**
     * These merchant fields match MPOSMerchant by name but are separate copies with no link to the
     * session's merchant.
     */
    private String merchantLocation;
    private String merchantId;
    private String currencyLabel;
    private String merchantName;
    private String currencyCode;
    private boolean requireChip;
    private String cardMessage;

    public String getCardMessage() {
        return cardMessage;
    }

    public void setCardMessage(String cardMessage) {
        this.cardMessage = cardMessage;
    }

    public boolean isRequireChip() {
        return requireChip;
    }

    public void setRequireChip(boolean requireChip) {
        this.requireChip = requireChip;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getMerchantLocation() {
        return merchantLocation;
    }

    public void setMerchantLocation(String merchantLocation) {
        this.merchantLocation = merchantLocation;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCurrencyLabel() {
        return currencyLabel;
    }

    public void setCurrencyLabel(String currencyLabel) {
        this.currencyLabel = currencyLabel;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public boolean isResponseSuccessful() {
        return isResponseSuccessful;
    }

    public void setResponseSuccessful(boolean responseSuccessful) {
        isResponseSuccessful = responseSuccessful;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public String getVoucherDni() {
        return voucherDni;
    }

    public void setVoucherDni(String voucherDni) {
        this.voucherDni = voucherDni;
    }

    public String getHostMessage() {
        return hostMessage;
    }

    public void setHostMessage(String hostMessage) {
        this.hostMessage = hostMessage;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getTraceNumber() {
        return traceNumber;
    }

    public void setTraceNumber(String traceNumber) {
        this.traceNumber = traceNumber;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getProcessingCode() {
        return processingCode;
    }

    public void setProcessingCode(String processingCode) {
        this.processingCode = processingCode;
    }

    public String getVoucherPaymentsAmount() {
        return voucherPaymentsAmount;
    }

    public void setVoucherPaymentsAmount(String voucherPaymentsAmount) {
        this.voucherPaymentsAmount = voucherPaymentsAmount;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getTransactionLocalDate() {
        return transactionLocalDate;
    }

    public void setTransactionLocalDate(String transactionLocalDate) {
        this.transactionLocalDate = transactionLocalDate;
    }

    public String getRetrievalReferenceNumber() {
        return retrievalReferenceNumber;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        this.retrievalReferenceNumber = retrievalReferenceNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getLogicalTerminalId() {
        return logicalTerminalId;
    }

    public void setLogicalTerminalId(String logicalTerminalId) {
        this.logicalTerminalId = logicalTerminalId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    public void setTransactionUUID(String transactionUUID) {
        this.transactionUUID = transactionUUID;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getPrizeMessage() {
        return prizeMessage;
    }

    public void setPrizeMessage(String prizeMessage) {
        this.prizeMessage = prizeMessage;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getPrizeCode() {
        return prizeCode;
    }

    public void setPrizeCode(String prizeCode) {
        this.prizeCode = prizeCode;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getPrizeType() {
        return prizeType;
    }

    public void setPrizeType(String prizeType) {
        this.prizeType = prizeType;
    }

    public String getTransactionLocalTime() {
        return transactionLocalTime;
    }

    public void setTransactionLocalTime(String transactionLocalTime) {
        this.transactionLocalTime = transactionLocalTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getVoucherPaymentsNumber() {
        return voucherPaymentsNumber;
    }

    public void setVoucherPaymentsNumber(String voucherPaymentsNumber) {
        this.voucherPaymentsNumber = voucherPaymentsNumber;
    }

    /**
     * The accessors keep the field's lower-case t prefix, giving gettApp and settApp.
     */
    public String gettApp() {
        return tApp;
    }

    public void settApp(String tApp) {
        this.tApp = tApp;
    }

    public String gettAid() {
        return tAid;
    }

    public void settAid(String tAid) {
        this.tAid = tAid;
    }

    public String gettCT() {
        return tCT;
    }

    public void settCT(String tCT) {
        this.tCT = tCT;
    }

    public String getVoucherEmail() {
        return voucherEmail;
    }

    public void setVoucherEmail(String voucherEmail) {
        this.voucherEmail = voucherEmail;
    }

    public boolean isDebit() {
        // True only when voucherType equals DEBITO ignoring case, so Debito or debito give true
        // and null or any other text gives false. The null check comes first so a missing type
        // never throws.
        return voucherType != null && voucherType.equalsIgnoreCase("DEBITO");
    }

    @Override
    public String toString() {
        // Builds a multi-line dump: the class name followed by " Object {", one indented "name:
        // value" line per field, then a closing brace.
        StringBuilder result = new StringBuilder();
        // Uses the platform line separator rather than a fixed newline.
        String newLine = System.getProperty("line.separator");

        // getClass returns the runtime class, so a subclass would print its own name, and
        // getDeclaredFields would then list only that subclass's own fields.
        result.append(this.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = this.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields) {
            result.append("  ");
            // field.get reaches private fields here because the caller is the declaring class
            // itself. Null values print as "null" through append(Object), and boolean fields come
            // back boxed.
            try {
                result.append(field.getName());
                result.append(": ");
                //requires access to private field:
                result.append(field.get(this));
            } catch (IllegalAccessException ex) {
                // On failure the name and colon are already written, so that line ends with no
                // value and the loop carries on with the next field.
                ex.printStackTrace();
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }
}
