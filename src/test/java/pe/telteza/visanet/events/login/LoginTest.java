/*
 * Tests session.login in real mode on BP5000001. login() registers a listener that appends "ok" or
 * the MPOSError to results, and outcome(n) waits for the n-th entry. signIn fills the DNI and
 * password on LoginFragment and submits. The tests cover a remembered login measured against
 * GatewayStub's shiftable clock, form errors that report nothing until the form is closed, a
 * passkey reset and change, and a missing pinpad.
 */
package pe.telteza.visanet.events.login;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pe.telteza.visanet.Flow;
import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.listener.MPOSLoginListener;
import stubs.gateway.GatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in through MPOSManagerSession.login, in real mode on BP5000001 (operator 45678912,
 * passkey clave123) against the gateway and pinpad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * One hour in milliseconds, used to move the gateway clock.
     */
    private static final long HOUR = 3600 * 1000L;

    private final GatewayStub gateway = new GatewayStub();
    private final List<Object> results = new ArrayList<>();
    private Activity host;
    private MPOSManagerSession session;
    private Flow flow;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        session = Flow.realMode(host, gateway, "BP5000001");
        flow = new Flow(host, session);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Starts a login from the host; the listener's outcome is appended to results. */
    private Flow login() {
        session.login(host, new MPOSLoginListener() {
            public void mPOSLoginSuccessful() {
                results.add("ok");
            }

            public void mPOSLoginError(MPOSError error) {
                results.add(error);
            }
        });
        return flow;
    }

    private Flow signIn(String dni, String password) {
        return flow.type(R.id.etDNI, dni).type(R.id.etPassword, password).tap(R.id.tvNext);
    }

    /** Waits for the n-th outcome of the caller. */
    private Object outcome(int n) {
        // Blocks until exactly n outcomes are recorded; no wait is used to prove the absence of an
        // outcome.
        flow.until(() -> results.size() == n);
        return results.get(n - 1);
    }

    @Test
    public void signsInThroughTheSession() {
        login().at("LoginFragment").tap(R.id.checkButton);
        signIn("45678912", "clave123");
        assertEquals("ok", outcome(1));
    }

    @Test
    public void rememberedLoginHoldsForTwentyFourHoursOfTheGatewayClock() {
        // Ticking checkButton before signing in lets the next login end without the form.
        login().at("LoginFragment").tap(R.id.checkButton);
        signIn("45678912", "clave123");
        outcome(1);

        // Next day's sessions: the pinpad is linked and the terminal checked again.
        gateway.shiftClock(23 * HOUR);
        session.disconnect();
        login();
        assertEquals("ok", outcome(2));

        // Two more hours makes 25 in all, past 24. The saved login is refused as expired and the
        // form returns, so no third outcome is recorded.
        gateway.shiftClock(2 * HOUR);
        session.disconnect();
        login().untilShown("Tiempo de sesión expirado").ok().at("LoginFragment");
        assertEquals(2, results.size());
    }

    @Test
    public void loginErrorsKeepTheFormUntilItIsClosed() {
        login().at("LoginFragment");
        // Each failure only shows a message: "123" is not a valid DNI, and "clave" has 5
        // characters, under the minimum of 6.
        signIn("123", "clave123").untilShown("Debe ingresar un número de documento válido").ok();
        signIn("11111111", "clave123").untilShown("DNI no encontrado").ok();
        signIn("45678912", "clave999").untilShown("La contraseña es incorrecta").ok();
        signIn("45678912", "clave").untilShown("La contraseña debe contener mínimo 6 y máximo 8 caracteres").ok();
        flow.at("LoginFragment");
        assertTrue(results.isEmpty());
        // Closing the form is what reports the cancellation, with 507.
        flow.close();
        assertEquals(507, ((MPOSError) outcome(1)).getErrorCode());
    }

    @Test
    public void resetAndChangeThePassword() {
        // Asking for a reset without a DNI only prompts for one. With a DNI, a mail with subject
        // "passkey" goes to it, and its body is a temporary password.
        login().at("LoginFragment").tap(R.id.tvForgetPassword).untilShown("Debe ingresar su DNI").ok();
        flow.type(R.id.etDNI, "45678912").tap(R.id.tvForgetPassword).untilShown("En breve recibirá un correo").ok();
        GatewayStub.Mail mail = gateway.outbox.get(0);
        assertEquals("45678912 passkey", mail.to + " " + mail.subject);

        // Signing in with the temporary password leads to the update screen instead of reporting
        // "ok".
        signIn("45678912", mail.body).at("LoginUpdatePasswordFragment");
        flow.type(R.id.etPassword1, "nueva123").type(R.id.etPassword2, "nueva124").tap(R.id.tvNext)
                .untilShown("Las contraseñas no coinciden").ok();
        flow.type(R.id.etPassword2, "nueva123").tap(R.id.tvNext).at("LoginFragment");
        // After the change the login form returns with its password field empty.
        assertEquals("", flow.text(R.id.etPassword));

        signIn("45678912", "nueva123");
        assertEquals("ok", outcome(1));
    }

    @Test
    public void aStaleTemporaryPasswordIsRefusedOnTheUpdateScreen() {
        login().at("LoginFragment").type(R.id.etDNI, "45678912").tap(R.id.tvForgetPassword).untilShown("En breve").ok();
        signIn("45678912", gateway.outbox.get(0).body).at("LoginUpdatePasswordFragment");
        // A second reset, made directly through MPOSConnection, replaces the temporary password
        // the update screen holds. The update is then refused and nothing is reported.
        Flow.call(l -> MPOSConnection.serviceResetPassKey("45678912", l));
        flow.type(R.id.etPassword1, "nueva123").type(R.id.etPassword2, "nueva123").tap(R.id.tvNext)
                .untilShown("La contraseña actual es incorrecta").ok().at("LoginUpdatePasswordFragment");
        assertTrue(results.isEmpty());
    }

    @Test
    public void pinpadNotFoundEndsWithItsErrorOrLinksAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Keeps the bonded devices so they can be restored later in the test.
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.<BluetoothDevice>emptySet()));

        // With no bonded devices, confirming the message ends the login with 504.
        login().untilShown("Encienda el Pinpad o revise la comunicación").ok();
        assertEquals(504, ((MPOSError) outcome(1)).getErrorCode());

        login().untilShown("Encienda el Pinpad o revise la comunicación");
        shadowOf(adapter).setBondedDevices(paired);
        // Once devices are restored, the negative answer leads to the login form instead of ending
        // with an error.
        flow.answer(DialogInterface.BUTTON_NEGATIVE).at("LoginFragment");
        signIn("45678912", "clave123");
        assertEquals("ok", outcome(2));
    }
}
