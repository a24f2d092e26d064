package pe.telteza.visanet.external.mirivo;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;

import pe.telteza.visanet.manager.Constants;

/**
 * Screens and card wait on the pinpad.
 */
public class PinpadHelper {

    /** How long one presentCard call waits, so the caller's loop can check for an interrupt. */
    private static final int CARD_WAIT_MS = 500;
    /**
     * The calling thread sleeps this long, so showTemporalMessage must not run on the UI thread.
     */
    private static final long TEMPORAL_MESSAGE_MS = 2000;

    /**
     * Waits a short while for a card. Returns its bits: 0x2 a chip card is inserted, 0x1 a stripe
     * was swiped; 0 when no card came.
     */
    public static int presentCard(Pinpad pinpad) throws IOException {
        // A 0 result is not an error; the caller calls again until a card comes or it is
        // interrupted.
        return pinpad.waitCard(CARD_WAIT_MS);
    }

    /**
     * The start screen: the app name and "ready".
     */
    public static void initScreen(Pinpad pinpad) throws IOException {
        showMessage(Constants.APP_NAME, Constants.MESSAGE_PINPAD_READY, pinpad);
    }

    public static void clearScreen(Pinpad pinpad) throws IOException {
        pinpad.uiClearScreen();
    }

    /**
     * The title on the first line, the message below it.
     */
    public static void showMessage(String title, String message, Pinpad pinpad) throws IOException {
        pinpad.uiShowText(title + "\n" + message);
    }

    /**
     * Shows the message for two seconds, then the start screen.
     */
    public static void showTemporalMessage(Pinpad pinpad, String message) throws IOException, InterruptedException {
        showMessage(Constants.APP_NAME, message, pinpad);
        // An interrupt throws here before initScreen, so the message stays on the pinpad.
        Thread.sleep(TEMPORAL_MESSAGE_MS);
        initScreen(pinpad);
    }

    public static void showBusy(Pinpad pinpad) throws IOException {
        showMessage(Constants.APP_NAME, Constants.MESSAGE_PINPAD_WAIT_PINPAD, pinpad);
    }

    public static void showAborted(Pinpad pinpad) throws IOException {
        showMessage(Constants.APP_NAME, Constants.MESSAGE_PINPAD_TRANSACTION_ABORTED, pinpad);
    }
}
