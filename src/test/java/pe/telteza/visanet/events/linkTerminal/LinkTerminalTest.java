/*
 * Tests the pinpad link and terminal initialization that session.authorize triggers in real mode.
 * The serial passed to realMode chooses the terminal state GatewayStub reports. BP5000002 leads to
 * the register screen, BP5000003 starts at the password screen, BP5000001 goes straight to card
 * validation, and BP5999999 is not recognized. authorize() starts a sale whose outcomes are
 * appended to results, and error(n) waits for the n-th outcome. Because of this, sales within one
 * test are numbered in order. setUp only builds the host, so each test calls realMode first.
 */
package pe.telteza.visanet.events.linkTerminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;

import com.mirivo.pinpad.Pinpad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pe.telteza.visanet.Flow;
import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.manager.listener.MPOSAuthorizationListener;
import stubs.gateway.GatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Linking the pinpad and initializing the terminal, started by a sale (session.authorize) in real
 * mode against the gateway and pinpad stand-ins; the sale going on shows ValidationCardFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTerminalTest {

    private final GatewayStub gateway = new GatewayStub();
    /**
     * Holds each sale's MPOSResponseBean or MPOSError in arrival order, counting across every sale
     * a test starts.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity host;
    private MPOSManagerSession session;
    private Flow flow;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private void realMode(String serial) throws Exception {
        session = Flow.realMode(host, gateway, serial);
        flow = new Flow(host, session);
    }

    /** Starts a sale from the host; its outcome is appended to results. */
    private Flow authorize() {
        // A sale of 10 with reference "REF-1"; the screens it leads to are checked by the caller
        // through the returned flow.
        session.authorize(host, 10f, "REF-1", null, new MPOSAuthorizationListener() {
            public void mPOSAuthorization(MPOSResponseBean response) {
                results.add(response);
            }

            public void mPOSAuthorizationError(MPOSError error) {
                results.add(error);
            }
        });
        return flow;
    }

    /** The error the caller got as its n-th outcome: "code message". */
    private String error(int n) {
        // Waits until exactly n outcomes are recorded. The n-th outcome must be an MPOSError, or
        // the cast fails.
        flow.until(() -> results.size() == n);
        MPOSError error = (MPOSError) results.get(n - 1);
        return error.getErrorCode() + " " + error.getMessage();
    }

    /** Types the password screen's fields and taps next. */
    private Flow password(String code, String password1, String password2) {
        // Fills the security code and both password fields, then submits the form with tvNext.
        return flow.type(R.id.etSecurityCode, code).type(R.id.etPassword1, password1).type(R.id.etPassword2, password2).tap(R.id.tvNext);
    }

    private Flow register(String serial, String merchant) {
        // The DNI is always 40111222, which is where the security-code mail is sent.
        return flow.type(R.id.etSerial, serial).type(R.id.etMerchant, merchant).type(R.id.etDNI, "40111222").tap(R.id.tvNext);
    }

    @Test
    public void linksAndInitializesFromASession() throws Exception {
        realMode("BP5000002");
        authorize().at("InitializationRegisterFragment");
        register("BP5000002", "100000002").at("InitializationPasswordFragment");
        // Recreating the activity must leave the password screen in place.
        flow.recreate().at("InitializationPasswordFragment");
        GatewayStub.Mail mail = gateway.outbox.get(0);
        // The security code is mailed to the DNI with subject "securityCode", and the mail body is
        // the code submitted next.
        assertEquals("40111222 securityCode", mail.to + " " + mail.subject);

        // checkButton accepts the terms; without it the form is refused, as passwordChecks shows.
        flow.tap(R.id.checkButton);
        password(mail.body, "abc1234", "abc1234").at("InitializationResultFragment");
        assertEquals("INICIALIZADO", flow.text(R.id.tvStatus));
        flow.tap(R.id.tvNext).at("ValidationCardFragment");
        // After initialization, the session singleton holds the merchant with the merchant id
        // entered at registration.
        MPOSMerchant merchant = MPOSSessionObject.getInstance().getMposMerchant();
        assertEquals("INITIALIZED 100000002", merchant.getStatus() + " " + merchant.getMerchantId());
    }

    @Test
    public void initializedTerminalIsCheckedOncePerSession() throws Exception {
        realMode("BP5000001");
        // The check waits for a location fix, so the linked screen stays until one is given.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Saves the current fix, then clears the last known location so the terminal check waits
        // on the linked screen. simulateLocation later supplies the saved fix so the check can
        // finish.
        Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        authorize().untilShown("Pinpad Enlazado - BP5000001");
        shadowOf(locations).simulateLocation(fix);
        flow.at("ValidationCardFragment").back();
        // Backing out of card validation ends the sale with 507.
        assertEquals("507 Operación cancelada.", error(1));

        // Without the gateway, only the merchant kept in the session lets the next sale go on.
        gateway.stop();
        authorize().at("ValidationCardFragment").back();
        // Only waits for the second outcome; its code is not checked.
        error(2);

        // Disconnecting drops the pinpad, and the next sale fails with a 501 code before any
        // screen.
        session.disconnect();
        assertNull(Flow.pinpad());
        authorize();
        assertTrue(error(3).startsWith("501 "));
    }

    @Test
    public void registerChecks() throws Exception {
        realMode("BP5000002");
        authorize().at("InitializationRegisterFragment");
        // Each ok() dismisses the message so the next attempt runs on the same form. Only the last
        // attempt reaches the gateway check ("Datos incorrectos"), and no attempt mails a code.
        register("BP500002", "100000002").untilShown("Número de serie del Pinpad debe tener 9 números").ok();
        register("BP5000003", "100000002").untilShown("debe ser igual al número del Pinpad vinculado").ok();
        register("BP5000002", "10000002").untilShown("Código de comercio debe tener 9 números").ok();
        register("BP5000002", "100000003").untilShown("Datos incorrectos").ok();
        flow.at("InitializationRegisterFragment");
        assertTrue(gateway.outbox.isEmpty());
    }

    @Test
    public void passwordChecksOnATerminalAwaitingConfirmation() throws Exception {
        realMode("BP5000003");
        // tvAgreement opens the terms text, and buttonClose returns to the password form.
        authorize().at("InitializationPasswordFragment").tap(R.id.tvAgreement).at("ShowInformationFragment");
        assertTrue(flow.shows("Al usar este sistema"));
        flow.tap(R.id.buttonClose).at("InitializationPasswordFragment");

        // Each attempt breaks one rule, in this order: a four-digit ID, 6 to 8 characters, letters
        // and digits, matching passwords, and finally accepted terms, since checkButton has not
        // been tapped yet.
        password("482", "abc1234", "abc1234").untilShown("ID de seguridad debe tener 4 números").ok();
        password("4821", "abc12", "abc12").untilShown("mínimo 6 y máximo 8 caracteres").ok();
        password("4821", "abcdefg", "abcdefg").untilShown("debe contener letras y números").ok();
        password("4821", "abc1234", "abc1235").untilShown("Las contraseñas no coinciden").ok();
        password("4821", "abc1234", "abc1234").untilShown("Debe aceptar los términos y condiciones").ok();

        flow.tap(R.id.checkButton);
        // With the terms accepted, code 1111 leads to NO INICIALIZADO, and tapping next ends the
        // sale with 509.
        password("1111", "abc1234", "abc1234").at("InitializationResultFragment");
        assertEquals("NO INICIALIZADO", flow.text(R.id.tvStatus));
        flow.tap(R.id.tvNext);
        assertEquals("509 No se pudo inicializar el terminal", error(1));
    }

    @Test
    public void linkErrorsReachTheCaller() throws Exception {
        realMode("BP5999999");
        authorize();
        // An unrecognized serial fails before any screen is shown.
        assertEquals("504 Pinpad no reconocido.\nComunicarse con VisaNet.", error(1));

        // Switches the pinpad's identity to BP5000003, so the same session now meets a terminal
        // awaiting confirmation.
        Pinpad.setDeviceIdentity("BP5000003", "CPU-3");
        authorize().at("InitializationPasswordFragment").back();
        assertEquals("507 Operación cancelada.", error(2));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the sale fails with 508. With Bluetooth on but no bonded devices, it
        // fails with a 504 code.
        shadowOf(adapter).setEnabled(false);
        authorize();
        assertEquals("508 El Bluetooth está apagado", error(3));

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.<BluetoothDevice>emptySet()));
        authorize();
        assertTrue(error(4).startsWith("504 "));
    }
}
