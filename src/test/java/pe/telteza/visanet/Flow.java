package pe.telteza.visanet;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.mirivo.pinpad.Pinpad;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import pe.telteza.visanet.external.mirivo.PinpadManager;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSPinpadData;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.MPOSTransaction;
import stubs.gateway.GatewayStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part in a run: starts each activity that another starts for a result, idles the
 * main looper while background threads finish, and hands a finished activity's result back to
 * the one that started it.
 */
public class Flow {

    /**
     * Kept parallel to requests, which holds the request that started the activity at the same
     * index, and null for the host.
     */
    final List<Activity> stack = new ArrayList<>();
    final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    /**
     * Only activities started by the flow have a controller; the host has none.
     */
    final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    final MPOSManagerSession session;

    /** A flow whose host hands each result to its own onActivityResult. */
    public Flow(Activity host) {
        this(host, null);
    }

    /** A flow whose host hands each result to the session, as a merchant app's onActivityResult does. */
    public Flow(Activity host, MPOSManagerSession session) {
        this.session = session;
        stack.add(host);
        requests.add(null);
    }

    /**
     * Real mode as a merchant app runs it: the gateway stand-in at the session's URL, the pinpad
     * stand-in with this serial paired over the phone's Bluetooth, and a location fix.
     */
    public static MPOSManagerSession realMode(Activity host, GatewayStub gateway, String serial) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Listing bonded devices needs this permission on newer Android.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("MIRIVO BP50");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // The CPU id follows from the serial: serial 123 gives CPU-123.
        Pinpad.setDeviceIdentity(serial, "CPU-" + serial);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.0464);
        fix.setLongitude(-77.0428);
        // GPSTracker takes a last known fix at once, when its provider is enabled, without waiting
        // for updates.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Navigation-only mode would make the provider skip every pinpad message.
        MPOSSessionObject.IS_ONLY_NAVIGATION = false;
        MPOSManagerSession session = new MPOSManagerSession(host, gateway.start(), "stub-api-key");
        session.disconnect();
        return session;
    }

    /** Calls a gateway service and idles until its listener answers: the response, or the error message. */
    public static Object call(Consumer<MPOSConnection.ServiceManagerListener> service) {
        // An array so the anonymous listener can set it. A service that answers with null looks
        // like no answer and ends in a timeout failure.
        Object[] result = new Object[1];
        service.accept(new MPOSConnection.ServiceManagerListener() {
            public void onServiceResponse(Object object) {
                result[0] = object;
            }

            public void onServiceError(String message) {
                result[0] = message;
            }
        });
        long deadline = System.currentTimeMillis() + 20000;
        while (result[0] == null) {
            if (System.currentTimeMillis() > deadline) fail("no answer from the service");
            // Idling runs posted callbacks; yielding lets other threads run.
            idle();
            Thread.yield();
        }
        return result[0];
    }

    /** A gateway at the library's URL that answers every request with this data (none when null). */
    public static HttpServer answering(JSONObject data) throws Exception {
        // putOpt leaves out data when it is null, so the answer then has only responseCode and
        // ecoreDateTime.
        byte[] answer = new JSONObject().put("responseCode", 0).put("ecoreDateTime", 0L).putOpt("data", data)
                .toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port on the loopback address; the URL below reads the
        // one it got.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // A static field, so every later call in the process goes to this server.
        MPOSConnection.URL_VISA_MPOS = "http://127.0.0.1:" + server.getAddress().getPort() + "/mpos";
        return server;
    }

    /** A card as the pinpad hands it on: its track 2 in "D-EMS:" hex, with the capture mode. */
    public static MPOSTransaction card(String track2, String capture) {
        StringBuilder hex = new StringBuilder("D-EMS:");
        // Each character becomes its code in two hex digits: "4=" gives D-EMS:343D.
        for (char c : track2.toCharArray()) hex.append(String.format("%02X", (int) c));
        MPOSTransaction transaction = new MPOSTransaction();
        transaction.setTrack2(hex.toString());
        transaction.setCapture(capture);
        return transaction;
    }

    /** Puts the pinpad with this serial and the merchant that the gateway reports for it in the session. */
    public static MPOSMerchant merchant(String serial) {
        MPOSPinpadData pinpad = new MPOSPinpadData();
        pinpad.setSerial(serial);
        MPOSSessionObject.getInstance().setMposPinpadData(pinpad);
        // The cast fails if the service answers with an error message, which call returns as a
        // String.
        MPOSMerchant merchant = (MPOSMerchant) call(l -> MPOSConnection.serviceCheckTerminal(pinpad, l));
        MPOSSessionObject.getInstance().setMposMerchant(merchant);
        return merchant;
    }

    /** The linked pinpad stand-in, where the run swipes, inserts and types. */
    public static Pinpad pinpad() {
        return PinpadManager.getInstance(null).getPinpad();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, starting and finishing activities on the way. */
    public Flow until(BooleanSupplier condition) {
        // Each call gets its own 20-second limit. Step runs before the first check, so even a
        // condition already true costs one step.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return this;
            if (System.currentTimeMillis() > deadline) fail("timed out on " + describe());
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles until the top screen shows the text, in a view or an open alert. */
    public Flow untilShown(String text) {
        return until(() -> shows(text));
    }

    /** Idles until the named fragment is on top, with no loading overlay over it. */
    public Flow at(String fragment) {
        return until(() -> screenName().equals(fragment) && !isLoading());
    }

    void step() {
        idle();
        // A phone gives each connect a new socket; Robolectric keeps one for the process, so a
        // connected one is let go and the next link (after the pinpad is released) gets its own.
        android.bluetooth.BluetoothSocket socket = org.robolectric.util.ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        if (socket != null && socket.isConnected()) ShadowBluetoothDevice.reset();
        Activity top = top();
        // An intent without a component is taken off the queue and not started.
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(started.intent), started.intent).setup();
            controllers.put(controller.get(), controller);
            stack.add(controller.get());
            requests.add(started);
        } else if (top.isFinishing() && stack.size() > 1) {
            ShadowActivity shadow = shadowOf(top);
            stack.remove(stack.size() - 1);
            ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
            // When the host is on top again and a session was given, the result goes to the
            // session instead of the host's onActivityResult.
            if (session != null && stack.size() == 1)
                session.parseResult(request.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            else
                shadowOf(top()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** The view of the fragment on top of the activity's container, or the activity's own. */
    public View screen() {
        Activity top = top();
        if (top instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null && fragment.getView() != null) return fragment.getView();
        }
        return top.getWindow().getDecorView();
    }

    public <T extends View> T view(int id) {
        T view = screen().findViewById(id);
        if (view == null) fail("no view " + id + " on " + describe());
        return view;
    }

    /** Taps a view a second after the last tap, as a person would. */
    public Flow tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(id).performClick();
        idle();
        return this;
    }

    /** Draws a stroke across the view, as a finger would. */
    public Flow draw(int id) {
        View pad = view(id);
        long now = android.os.SystemClock.uptimeMillis();
        // At least 2 so an unmeasured view still gets distinct points. For a view 200 wide, the
        // stroke starts at x 50, moves in ten steps to 150, and lifts there.
        int w = Math.max(pad.getWidth(), 2), h = Math.max(pad.getHeight(), 2);
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, w / 4f, h / 4f, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20 * i, android.view.MotionEvent.ACTION_MOVE, w / 4f + i * w / 20f, h / 4f + i * h / 20f, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 250, android.view.MotionEvent.ACTION_UP, 3 * w / 4f, 3 * h / 4f, 0));
        idle();
        return this;
    }

    public Flow type(int id, String text) {
        this.<TextView>view(id).setText(text);
        return this;
    }

    public String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    public boolean shows(String text) {
        AlertDialog dialog = openDialog();
        // String.valueOf turns a missing message into "null" instead of throwing.
        if (dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains(text)) return true;
        return contains(screen(), text);
    }

    static boolean contains(View view, String text) {
        // Hidden views and everything inside them never match.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (contains(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    public static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert is checked. If it is closed, this gives null even while an older
        // one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the open alert's button (positive, negative or neutral). */
    public Flow answer(int which) {
        AlertDialog dialog = openDialog();
        if (dialog == null) fail("no alert on " + describe());
        dialog.getButton(which).performClick();
        idle();
        return this;
    }

    public Flow ok() {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Recreates the top activity with its saved state, as Android does on a rotation. */
    public Flow recreate() {
        // The top activity must have been started by the flow; the host has no controller, so
        // recreating it throws.
        ActivityController<? extends Activity> controller = controllers.remove(top());
        controller.recreate();
        controllers.put(controller.get(), controller);
        // Same index, so stack and requests stay aligned.
        stack.set(stack.size() - 1, controller.get());
        idle();
        return this;
    }

    /** Closes the top screen without a result, as the system may. */
    public Flow close() {
        // Takes effect at the next step, which delivers RESULT_CANCELED unless the activity set a
        // result.
        top().finish();
        return this;
    }

    public Flow back() {
        top().onBackPressed();
        idle();
        return this;
    }

    public boolean isLoading() {
        Activity top = top();
        if (!(top instanceof FragmentActivity)) return false;
        Fragment fragment = ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof pe.telteza.visanet.view.MPOSParentFragment
                && ((pe.telteza.visanet.view.MPOSParentFragment) fragment).isLoadingVisible();
    }

    String describe() {
        AlertDialog dialog = openDialog();
        return top().getClass().getSimpleName() + " / " + screenName()
                + (dialog != null ? " / alert: " + shadowOf(dialog).getMessage() : "");
    }

    String screenName() {
        Activity top = top();
        if (top instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) return fragment.getClass().getSimpleName();
        }
        // With no fragment in the container this gives "-", which matches no fragment name passed
        // to at.
        return "-";
    }
}
