/*
 * Process-wide session state: two public static flags, a static voucher flag that defaults to
 * true, and a lazily created singleton holding the merchant and pinpad data. getInstance creates
 * the singleton on demand, getSessionObject returns it or null, and clear empties it and drops the
 * static reference.
 */
package pe.telteza.visanet.manager;

public class MPOSSessionObject {

    public static boolean IS_ONLY_NAVIGATION = false;
    public static boolean IS_LOG_ENABLED = false;

    private static MPOSSessionObject instance;
    /**
     * Static rather than per instance, so clear leaves it unchanged.
     */
    private static boolean voucherRequired = true;

    private MPOSMerchant merchant;
    private MPOSPinpadData pinpadData;

    public static MPOSSessionObject getInstance() {
        if (instance == null) {
            instance = new MPOSSessionObject();
        }
        return instance;
    }

    public void clear() {
        // After this the next getInstance builds a new object, while anyone still holding this one
        // sees empty fields.
        instance = null;
        merchant = null;

        pinpadData = null;
    }

    public static boolean isVoucherRequired() {
        return voucherRequired;
    }

    public static void setIsVoucherRequired(boolean isVoucherRequired) {
        MPOSSessionObject.voucherRequired = isVoucherRequired;
    }

    public static MPOSSessionObject getSessionObject() {
        return instance;
    }

    /**
     * Replaces the singleton directly; passing null affects getInstance the same way clear does.
     */
    public static void setSessionObject(MPOSSessionObject sessionObject) {
        MPOSSessionObject.instance = sessionObject;
    }

    public MPOSMerchant getMposMerchant() {
        return merchant;
    }

    public void setMposMerchant(MPOSMerchant merchant) {
        this.merchant = merchant;
    }

    public MPOSPinpadData getMposPinpadData() {
        return pinpadData;
    }

    public void setMposPinpadData(MPOSPinpadData pinpadData) {
        this.pinpadData = pinpadData;
    }

}
