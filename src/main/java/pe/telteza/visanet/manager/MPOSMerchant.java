/*
 * Serializable bean of merchant details: identifiers, currency code and label, location, operator,
 * status, a restaurant flag, a response timestamp and an app version, each with a plain getter and
 * setter and no validation. MPOSSessionObject keeps one through setMposMerchant, and
 * MPOSManagerSession.disconnect drops it when the session object is cleared.
 */
package pe.telteza.visanet.manager;

import java.io.Serializable;
import java.util.Date;

public class MPOSMerchant implements Serializable {

    private String merchantId;
    private String merchantName;
    private String currencyCode;
    private String currencyLabel;

    /**
     * As a primitive it defaults to false and never reads as missing, unlike the String fields,
     * which start null.
     */
    private boolean restaurant;
    private String merchantLocation;
    private String operatorId;
    private String status;
    /**
     * Date is mutable and is stored and returned without copying, so a caller who changes it
     * alters this merchant's value.
     */
    private Date currentTimeResponse;
    private String versionApp;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyLabel() {
        return currencyLabel;
    }

    public void setCurrencyLabel(String currencyLabel) {
        this.currencyLabel = currencyLabel;
    }

    public boolean isRestaurant() {
        return restaurant;
    }

    public void setIsRestaurant(boolean restaurant) {
        this.restaurant = restaurant;
    }

    public String getMerchantLocation() {
        return merchantLocation;
    }

    public void setMerchantLocation(String merchantLocation) {
        this.merchantLocation = merchantLocation;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCurrentTimeResponse() {
        return currentTimeResponse;
    }

    public void setCurrentTimeResponse(Date currentTimeResponse) {
        this.currentTimeResponse = currentTimeResponse;
    }

    public String getVersionApp() {
        return versionApp;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }
}
