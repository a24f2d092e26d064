/*
 * Drives MPOSPinpadManager end to end under Robolectric. Each test pairs a bonded Bluetooth device
 * and sets the identity the Pinpad will report. It then connects and walks through card reading,
 * PIN entry and EMV generation, while the Pinpad object plays the cardholder's swipes, insertions
 * and key presses. Results come back through Recorder callbacks, which log short event strings and
 * keep the last pinpad data and transaction. Tests poll these with waitFor, which runs the main
 * looper so posted callbacks get delivered. The steps depend on order: connect before reading,
 * read before PIN, and PIN before EMV, all on the same MPOSTransaction.
 */
package pe.telteza.visanet.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pinpad provider driven through MPOSPinpadManager, with the phone's Bluetooth played by
 * Robolectric's shadows and the cardholder by the pinpad stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadProviderTest {

    /**
     * Built fresh in setUp and passed to every manager call as the host activity.
     */
    FragmentActivity activity;
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty event
     * list.
     */
    final Recorder recorder = new Recorder();
    final MPOSPinpadManager manager = MPOSPinpadManager.getInstance();

    @Before
    public void setUp() {
        // Reset before every test so a value left by another test does not carry over into this
        // one.
        MPOSSessionObject.IS_ONLY_NAVIGATION = false;
        // Without BLUETOOTH_CONNECT granted to the Robolectric application, the manager's
        // Bluetooth calls would not be permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so a reading or connection left open does
        // not leak into the next test.
        manager.stopReadingCard();
        manager.disconnect();
    }

    @Test
    public void swipedCardIsRead() {
        Pinpad pinpad = connect("BP5000001", "CPU-7731");
        // The idle prompt the pinpad shows once the connection completes.
        assertEquals("VisaNet\nPinpad listo para\noperar", pinpad.getScreenText());

        // Reading is started before the swipe so the manager is listening when the card data
        // arrives.
        manager.starReadingCard(recorder, activity);
        pinpad.swipeCard("4111111111111111=28122011234");
        waitFor(() -> recorder.events.contains("read"));

        MPOSTransaction tx = recorder.transaction;
        // Capture mode for a magnetic swipe; the chip test expects "051" instead.
        assertEquals("901", tx.getCapture());
        // Masking keeps the first four and last four of the 16 digits.
        assertEquals("4111********1111", tx.getMaskCard());
        // Track 2 goes out as "D-EMS:" followed by the hex of its ASCII text, e.g. "4111" becomes
        // "34313131".
        assertEquals("D-EMS:" + hex("4111111111111111=28122011234"), tx.getTrack2());
    }

    @Test
    public void chipCardIsReadThenPinAndEmvFull() {
        Pinpad pinpad = connect("BP5000002", "CPU-0042");
        // EMV tag to value: 57 track 2 equivalent, 5A PAN, 50 application label, 4F AID, 5F24
        // expiry, 82 AIP, 5F34 PAN sequence number, 9F10 issuer application data, 8E CVM list.
        Map<Integer, byte[]> card = new HashMap<>();
        card.put(0x57, "4545451234567890=29122011234".getBytes());
        card.put(0x5A, HexUtil.hexStringToByteArray("4545451234567890"));
        card.put(0x50, "VISA CREDITO".getBytes());
        card.put(0x4F, HexUtil.hexStringToByteArray("A0000000031010"));
        card.put(0x5F24, HexUtil.hexStringToByteArray("291231"));
        card.put(0x82, HexUtil.hexStringToByteArray("3C00"));
        card.put(0x5F34, HexUtil.hexStringToByteArray("01"));
        card.put(0x9F10, HexUtil.hexStringToByteArray("06010A03A00000"));
        // The CVM list's first rule, 42 03, is what the EMV data must echo as 9F34 further down.
        card.put(0x8E, HexUtil.hexStringToByteArray("000000000000000042031E031F00"));
        pinpad.insertCard(card);

        manager.starReadingCard(recorder, activity);
        waitFor(() -> recorder.events.contains("read"));
        // For a chip card, onStartReadingSmartCard fires before the card data is delivered.
        assertEquals("start", recorder.events.get(0));
        MPOSTransaction tx = recorder.transaction;
        assertEquals("051", tx.getCapture());
        assertEquals("4545********7890", tx.getMaskCard());
        assertEquals("D-EMS:" + hex("4545451234567890=29122011234"), tx.getTrack2());
        assertEquals("VISA CREDITO", tx.getApp());
        assertEquals("A0000000031010", tx.getAid());

        // The amount is shown with two decimals after the given currency prefix, so 12f appears as
        // "S/12.00".
        tx.setAmount(12f);
        manager.enterPIN(recorder, activity, "S/", tx);
        // The PIN is typed only once the prompt is on screen, so the pinpad is already in PIN
        // entry.
        waitFor(() -> pinpad.getScreenText().equals("S/12.00\nIngrese su PIN:"));
        pinpad.typePin("4321");
        waitFor(() -> recorder.events.contains("pin"));
        // Only the last six hex digits of the KSN are allowed to vary between runs.
        assertTrue(tx.getKsn(), tx.getKsn().matches("FFFF0005000002[0-9A-F]{6}"));
        // A clear ISO format-0 block: 044321FFFFFFFFFF XOR 0000545123456789 (the PAN's 12
        // rightmost digits without the check digit) gives 044375AEDCBA9876.
        assertEquals("044375AEDCBA9876", tx.getPinblock());

        // Runs on the same transaction that card reading and PIN entry have already filled.
        manager.generateEMVFULL(recorder, activity, tx);
        waitFor(() -> recorder.events.contains("emv"));
        // 82 AIP, 95 TVR (no offline authentication, over the floor limit), ... 9F26 cryptogram,
        // 9F27 ARQC, 9F34 the card's first CVM rule, 9F36 ATC
        assertTrue(tx.getSign(), tx.getSign().matches("[0-9A-F]{16}"));
        // Values sit back to back without tags or lengths: the card's AIP 3C00, then the five TVR
        // bytes.
        assertTrue(tx.getTagsEmv(), tx.getTagsEmv().startsWith("3C008000008000"));
        // The cryptogram is immediately followed by the 9F27, 9F34 and 9F36 values, the ATC being
        // 1.
        assertTrue(tx.getTagsEmv(), tx.getTagsEmv().contains(tx.getSign() + "80" + "420300" + "0001"));

        pinpad.removeCard();
        waitFor(() -> recorder.events.contains("removed"));
    }

    @Test
    public void pinEntryCancelledTimedOutOrWithoutACardToMakeThePinBlock() {
        Pinpad pinpad = connect("BP5000003", "CPU-0003");
        // A fresh transaction that never went through card reading, so it carries no card data.
        MPOSTransaction tx = new MPOSTransaction();
        tx.setAmount(5f);

        manager.enterPIN(recorder, activity, "US$", tx);
        waitFor(() -> pinpad.getScreenText().equals("US$5.00\nIngrese su PIN:"));
        pinpad.cancelPin();
        // Cancelling is reported through onPinError with the cancel message.
        waitFor(() -> recorder.events.contains("pinError:" + Constants.MESSAGE_PINPAD_PIN_CANCELED));

        manager.enterPIN(recorder, activity, "US$", tx);
        waitFor(() -> pinpad.getScreenText().equals("US$5.00\nIngrese su PIN:"));
        pinpad.timeoutPin();
        waitFor(() -> recorder.events.contains("pinError:" + Constants.MESSAGE_PINPAD_PIN_EXPIRED));
        // A failed entry leaves the transaction's pin block unset.
        assertEquals(null, tx.getPinblock());

        manager.enterPIN(recorder, activity, "US$", tx);
        waitFor(() -> pinpad.getScreenText().equals("US$5.00\nIngrese su PIN:"));
        pinpad.typePin("4321");
        // With no card data to build the pin block, the failure arrives through onPinpadError with
        // 502 instead of onPinError.
        waitFor(() -> recorder.events.contains("pinpadError:502"));
        assertEquals(null, tx.getPinblock());
    }

    @Test
    public void unreadableChipWithoutAReadingCallbackIsAbortedQuietly() {
        Pinpad pinpad = connect("BP5000001", "CPU-7731");
        // A chip carrying only tag 57, lacking the application data the full read returns.
        pinpad.insertCard(Collections.singletonMap(0x57, "4545451234567890=29122011234".getBytes()));
        // With no reading callback, the manager can only abort on the pinpad screen.
        manager.starReadingCard(null, activity);
        waitFor(() -> pinpad.getScreenText().endsWith(Constants.MESSAGE_PINPAD_TRANSACTION_ABORTED));
        // Drains whatever the manager posted to the main looper after the abort, even though no
        // callback is there to receive it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectionErrors() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // No Bluetooth support gives 503.
        assertEquals("connectionError:503", connectError());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Support is restored, but the adapter is switched off, which gives 508.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("connectionError:508", connectError());

        // pair switches the adapter on, but the only bonded device does not carry the pinpad's
        // name, which gives 504.
        pair("Auriculares");
        assertEquals("connectionError:504", connectError());
    }

    Pinpad connect(String serial, String cpuSerial) {
        // The bonded device's name is the only thing separating this from the 504 case in
        // connectionErrors.
        pair("MIRIVO BP50");
        // Set before connecting so the serials come back in MPOSPinpadData and can be checked
        // below.
        Pinpad.setDeviceIdentity(serial, cpuSerial);
        manager.connect(recorder, activity);
        waitFor(() -> recorder.pinpadData != null);
        assertEquals(serial, recorder.pinpadData.getSerial());
        assertEquals(cpuSerial, recorder.pinpadData.getCpuId());
        // Hands back the Pinpad the connection uses, so the test can act as the cardholder.
        return PinpadManager.getInstance(null).getPinpad();
    }

    String connectError() {
        // Cleared so that get(0) is this call's first event, since connectionErrors calls it three
        // times on one recorder.
        recorder.events.clear();
        manager.connect(recorder, activity);
        waitFor(() -> !recorder.events.isEmpty());
        return recorder.events.get(0);
    }

    static void pair(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // setBondedDevices replaces the whole set, so each call leaves exactly this one device
        // bonded.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:15:83:0C:BF:EB");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    static String hex(String ascii) {
        // HexUtil separates bytes with spaces; stripping them gives the contiguous form the
        // manager sends.
        return HexUtil.byteArrayToHexString(ascii.getBytes()).replace(" ", "");
    }

    /** Idles the main looper while the pinpad threads run, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A condition still false after 10 seconds fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Callbacks the manager posts to the main looper only run when the looper is idled
            // here.
            ShadowLooper.idleMainLooper();
            try {
                // Gives the pinpad's own threads time to make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One object implements all four callback interfaces, so it can be passed to every manager
     * call and logs events in the order they arrive.
     */
    static class Recorder implements MPOSPinpadManager.MPOSPinpadConnectionInterface,
            MPOSPinpadManager.MPOSPinpadReadingInterface, MPOSPinpadManager.MPOSPinpadPinInterface,
            MPOSPinpadManager.MPOSPinpadEMVULLInterface {
        final List<String> events = new ArrayList<>();
        /**
         * Set by a successful connection, which adds no event; connect polls for it to become
         * non-null.
         */
        MPOSPinpadData pinpadData;
        /**
         * The transaction the tests then pass to enterPIN and generateEMVFULL, which add its KSN,
         * pin block and EMV data.
         */
        MPOSTransaction transaction;

        public void onPinpadConnected(MPOSPinpadData data) { pinpadData = data; }
        public void onPinpadConnectionError(int errorCode) { events.add("connectionError:" + errorCode); }
        public void onPinpadDisconnected() { events.add("disconnected"); }
        public void onStartReadingSmartCard() { events.add("start"); }
        public void onPinpadError(int errorCode) { events.add("pinpadError:" + errorCode); }
        public void onCardReadWithCapture(MPOSTransaction tx) { transaction = tx; events.add("read"); }
        public void onCardFinished(String message) { events.add("finished:" + message); }
        public void onCardRemoved() { events.add("removed"); }
        public void onPinComplete() { events.add("pin"); }
        public void onPinError(String message) { events.add("pinError:" + message); }
        public void onEMVFullError(String message) { events.add("emvError:" + message); }
        public void onEMVFullGenerate() { events.add("emv"); }
    }
}
