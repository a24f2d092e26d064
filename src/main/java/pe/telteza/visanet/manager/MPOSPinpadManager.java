/*
 * Lazily created singleton that forwards pinpad work (connecting, disconnecting, card reading,
 * messages, PIN entry and EMV generation) to a provider picked by the PinpadProvider enum. Each
 * method hands over a callback interface and returns at once, and outcomes arrive on those
 * callbacks. Every method checks the provider for null and does nothing without one.
 */
package pe.telteza.visanet.manager;

import android.support.v4.app.FragmentActivity;

import pe.telteza.visanet.manager.provider.MPOSProviderMirivo;

public class MPOSPinpadManager {

    /**
     * Shared by all callers; MPOSManagerSession.disconnect also reaches it through getInstance.
     */
    private static MPOSPinpadManager instance;

    /**
     * Package-private, so classes in this package can read or replace the provider directly.
     */
    MPOSPinpadProviderInterface provider;

    /**
     * Only PINPAD_MIRIVO gets a provider; any other value leaves provider null and every method
     * below becomes a no-op.
     */
    private MPOSPinpadManager(PinpadProvider pinpadProvider) {
        if (pinpadProvider == PinpadProvider.PINPAD_MIRIVO) {
            provider = new MPOSProviderMirivo();
        }
    }

    public static MPOSPinpadManager getInstance() {
        if (instance == null) {
            // Always built with PINPAD_MIRIVO, so an instance made here gets an
            // MPOSProviderMirivo; no other enum value is passed on this path.
            instance = new MPOSPinpadManager(PinpadProvider.PINPAD_MIRIVO);
        }
        return instance;
    }

    public void connect(MPOSPinpadManager.MPOSPinpadConnectionInterface mosPinpadConnectionInterface, FragmentActivity context) {
        if (provider != null) {
            provider.connectPinpad(mosPinpadConnectionInterface, context);
        }
    }

    public void disconnect() {
        if (provider != null) {
            provider.disconnectPinpad();
        }
    }

    /**
     * Card events, read data and removal arrive later on the reading interface; stopReadingCard is
     * the counterpart call.
     */
    public void starReadingCard(MPOSPinpadManager.MPOSPinpadReadingInterface mPOSPinpadReadingInterface, FragmentActivity context) {
        if (provider != null) {
            provider.startReadingPinpad(mPOSPinpadReadingInterface, context);
        }
    }

    public void stopReadingCard() {
        if (provider != null) {
            provider.stopReadingPinpad();
        }
    }

    public void showPinpadMessage(String message) {
        if (provider != null) {
            // The title is a fixed string, so callers choose only the message text.
            provider.pinpadShowMessage("VisaNet", message);
        }
    }

    /**
     * cardExtractedData and the transaction are passed through untouched, and completion or errors
     * come back on the PIN interface.
     */
    public void enterPIN(MPOSPinpadManager.MPOSPinpadPinInterface mPOSPinpadPinInterface, FragmentActivity context, String cardExtractedData, MPOSTransaction mPOSTransaction) {
        if (provider != null) {
            provider.enterPin(mPOSPinpadPinInterface, context, cardExtractedData, mPOSTransaction);
        }
    }

    public void generateEMVFULL(MPOSPinpadManager.MPOSPinpadEMVULLInterface mPOSPinpadEMVULLInterface, FragmentActivity context, MPOSTransaction mPOSTransaction) {
        if (provider != null) {
            provider.generateEMVFULL(mPOSPinpadEMVULLInterface, context, mPOSTransaction);
        }
    }

    /**
     * Contract each provider implements. The manager's methods map one to one onto it, adding only
     * the null check and, for messages, the title.
     */
    public interface MPOSPinpadProviderInterface {
        void connectPinpad(MPOSPinpadConnectionInterface mosPinpadConnectionInterface, FragmentActivity context);
        void disconnectPinpad();

        void startReadingPinpad(MPOSPinpadReadingInterface mPOSPinpadReadingInterface, FragmentActivity context);
        void stopReadingPinpad();
        void pinpadShowMessage(String title, String message);
        void generateEMVFULL(MPOSPinpadEMVULLInterface mPOSPinpadEMVULLInterface, FragmentActivity context, MPOSTransaction mPOSTransaction);
        void enterPin(MPOSPinpadPinInterface mPOSPinpadPinInterface, FragmentActivity context, String cardExtractedData, MPOSTransaction mPOSTransaction);
    }

    /**
     * Connection and reading failures arrive as int codes, while PIN and EMV failures carry a
     * message string.
     */
    public interface MPOSPinpadConnectionInterface {
        void onPinpadConnected(MPOSPinpadData posData);
        void onPinpadConnectionError(int errorCode);
        void onPinpadDisconnected();
    }

    public interface MPOSPinpadReadingInterface {
        void onStartReadingSmartCard();
        void onPinpadError(int errorCode);
        void onCardReadWithCapture(MPOSTransaction transaction);
        void onCardFinished(String data);
        void onCardRemoved();
    }

    public interface MPOSPinpadPinInterface {
        void onPinComplete();
        void onPinpadError(int errorCode);
        void onPinError(String message);
    }

    public interface MPOSPinpadEMVULLInterface {
        void onEMVFullError(String message);
        void onEMVFullGenerate();
    }

    /**
     * Each constant carries a numeric id from 1 to 3, exposed by getValue; only PINPAD_MIRIVO
     * makes the constructor create a provider.
     */
    public enum PinpadProvider {
        PINPAD_MIRIVO(1L),
        PINPAD_MIRIVO_2(2L),
        PINPAD_MIRIVO_3(3L);

        private final long value;

        PinpadProvider(long id) {
            value = id;
        }

        public long getValue() {
            return value;
        }
    }

}
