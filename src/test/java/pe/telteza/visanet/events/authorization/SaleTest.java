package pe.telteza.visanet.events.authorization;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.telteza.visanet.Flow;
import pe.telteza.visanet.R;
import pe.telteza.visanet.external.mirivo.utils.HexUtil;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.listener.MPOSAuthorizationListener;
import stubs.gateway.GatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sale run as a merchant app runs it: MPOSManagerSession.authorize (or authorizeStandAlone)
 * against the gateway stand-in, with the pinpad stand-in paired over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    /**
     * Shown masked as 4111********1111: characters 0 to 3, eight stars, then characters 12 to 15.
     * The expired-card tests use the same string with "20" after the '=' in place of "30".
     */
    static final String CREDIT = "4111111111111111=30121011234";
    /**
     * Chip data for insertCard, keyed by tag number; text values come from getBytes and the rest
     * are parsed from hex.
     */
    static final Map<Integer, byte[]> DEBIT_CHIP = new HashMap<>();

    static {
        DEBIT_CHIP.put(0x57, "4545451234567890=30122200000".getBytes());
        DEBIT_CHIP.put(0x5A, HexUtil.hexStringToByteArray("4545451234567890"));
        DEBIT_CHIP.put(0x50, "VISA DEBITO".getBytes());
        DEBIT_CHIP.put(0x4F, HexUtil.hexStringToByteArray("A0000000032010"));
        DEBIT_CHIP.put(0x5F24, HexUtil.hexStringToByteArray("301231"));
        DEBIT_CHIP.put(0x82, HexUtil.hexStringToByteArray("3C00"));
        DEBIT_CHIP.put(0x8E, HexUtil.hexStringToByteArray("000000000000000042031E031F00"));
    }

    /**
     * JUnit builds a new instance for each test, so the stub and the results list start empty
     * every time.
     */
    final GatewayStub gateway = new GatewayStub();
    final List<Object> results = new ArrayList<>();
    final MPOSAuthorizationListener listener = new MPOSAuthorizationListener() {
        public void mPOSAuthorization(MPOSResponseBean response) { results.add(response); }
        public void mPOSAuthorizationError(MPOSError error) { results.add(error); }
    };
    FragmentActivity host;
    MPOSManagerSession session;
    Flow flow;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        session = Flow.realMode(host, gateway, "BP5000001");
        // With a voucher required, the tests expect a successful sale to go on to the email and
        // voucher screens.
        session.setIsVoucherRequired(true);
        flow = new Flow(host, session);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Authorizes and swipes or inserts the card, up to "Pagar". */
    void readCard(String track2, Map<Integer, byte[]> chip) {
        session.authorize(host, 25.50f, "REF-1", "buyer@shop.example", listener);
        // Waits for the card screen with its loading overlay gone before the card is presented.
        flow.at("ValidationCardFragment");
        if (chip == null) Flow.pinpad().swipeCard(track2);
        else Flow.pinpad().insertCard(chip);
        // For the chip card, 4545451234567890 is shown as 4545********7890; Next then leads to the
        // amount screen with "Pagar".
        flow.untilShown(track2.substring(0, 4) + "********" + track2.substring(12, 16)).tap(R.id.tvNext).untilShown("Pagar");
    }

    MPOSResponseBean response() {
        // Casts the first result to a response, so an error arriving first fails the test with a
        // ClassCastException.
        flow.until(() -> !results.isEmpty());
        return (MPOSResponseBean) results.get(0);
    }

    @Test
    public void creditSaleRunsToTheSentVoucher() {
        readCard(CREDIT, null);
        // A fresh stub gives this first sale reference 1, which getTicketNumber must match below.
        flow.tap(R.id.tvPayment).untilShown("Número de referencia: 1");
        assertTrue(flow.shows("Código de autorización: ") && flow.text(R.id.tvNext).equals("Siguiente"));
        flow.tap(R.id.tvNext).at("AuthorizationEmailFragment");
        assertEquals("buyer@shop.example", flow.text(R.id.etEmail));
        // "buyer@" is refused with an alert, and ok() dismisses it before the valid address is
        // typed.
        flow.type(R.id.etEmail, "buyer@").tap(R.id.tvNext).untilShown("Debe ingresar un email válido").ok();
        flow.type(R.id.etEmail, "buyer@shop.example").tap(R.id.tvNext).at("AuthorizationSignatureFragment");
        // Next with an empty signature pad stays on the signature fragment and shows the error
        // message.
        flow.tap(R.id.tvNext);
        assertEquals(View.VISIBLE, flow.view(R.id.tvErrorMessage).getVisibility());
        flow.at("AuthorizationSignatureFragment").draw(R.id.spSignature).tap(R.id.tvNext);
        flow.at("AuthorizationDNIFragment").type(R.id.etDNI, "12345678").tap(R.id.tvNext);
        flow.at("VoucherTransactionFragment");
        // Drops the four characters in front of the code so it can be looked for on the voucher
        // and in the mail.
        String code = flow.text(R.id.tvAuthorizationCode).substring(4);
        for (String s : new String[] {"VENTA - BANCO DE CREDITO", "REF: 1", "AP: " + code, "S/ 25.50", "DOC: 12345678"})
            assertTrue(s, flow.shows(s));
        assertTrue(((ImageView) flow.view(R.id.imageSign)).getDrawable() instanceof BitmapDrawable);
        // The voucher mail may arrive after the screen appears, so the test waits for the outbox
        // before reading it.
        flow.until(() -> !gateway.outbox.isEmpty());
        GatewayStub.Mail mail = gateway.outbox.get(0);
        assertEquals("buyer@shop.example", mail.to);
        // The body must hold the code and the DNI, and something must follow the FIRMA marker.
        assertTrue(mail.body, mail.body.contains("AP " + code + " ") && mail.body.contains(" DOC 12345678 FIRMA ")
                && !mail.body.endsWith("FIRMA "));
        // Next on the voucher finishes the activity, and Flow hands its result to the session,
        // which calls the listener.
        flow.tap(R.id.tvNext);
        MPOSResponseBean response = response();
        assertTrue(response.isResponseSuccessful());
        assertEquals("1", response.getTicketNumber());
        assertEquals("25.50", response.getTransactionAmount());
        assertEquals("buyer@shop.example", response.getVoucherEmail());
        assertEquals("12345678", response.getVoucherDni());
    }

    @Test
    public void chipDebitCardSendsThePinBlockAndSkipsTheSignature() {
        readCard("4545451234567890", DEBIT_CHIP);
        // A debit chip card asks for the PIN on the pinpad's own screen once Pagar is tapped.
        flow.tap(R.id.tvPayment).until(() -> Flow.pinpad().getScreenText().endsWith("Ingrese su PIN:"));
        Flow.pinpad().typePin("4321");
        flow.untilShown("Número de referencia: 1");
        // The PIN block is not on screen, so it is read straight from the activity's transaction.
        assertEquals("044375AEDCBA9876", ((AuthorizationActivity) flow.top()).mposTransaction.getPinblock());
        flow.tap(R.id.tvNext).at("AuthorizationEmailFragment").tap(R.id.tvNext).at("VoucherTransactionFragment");
        assertTrue(flow.shows("VISA DEBITO") && flow.shows("AID: A0000000032010") && flow.shows("CT: "));
        // A debit voucher has no DNI line and no signature area.
        assertFalse(flow.shows("DOC:"));
        assertEquals(View.GONE, flow.view(R.id.lySign).getVisibility());
        flow.tap(R.id.tvNext);
        assertEquals("DEBITO", response().getVoucherType());
    }

    @Test
    public void expiredCardIsDenied() {
        readCard("4111111111111111=20121011234", null);
        // A denial comes as a status screen, and Finalizar ends it with an unsuccessful response
        // rather than an error.
        flow.tap(R.id.tvPayment).untilShown("Transacción Denegada");
        assertTrue(flow.shows("TARJETA VENCIDA"));
        assertEquals("Finalizar", flow.text(R.id.tvNext));
        flow.tap(R.id.tvNext);
        assertFalse(response().isResponseSuccessful());
    }

    @Test
    public void deniedStatusScreenSurvivesARotation() {
        readCard("4111111111111111=20121011234", null);
        flow.tap(R.id.tvPayment).untilShown("Transacción Denegada");
        // Flow.recreate swaps the new activity into the stack and the controller map, so later
        // checks see the recreated screen.
        flow.recreate();
        assertTrue(flow.shows("Transacción Denegada"));
    }

    @Test
    public void amountAndReferenceLimitsBackAndClosingEndTheSale() {
        // Each row holds an amount, a reference and the expected error code: 0 gives 511, 100000
        // gives 510, and a 16-character reference with a valid amount gives 512.
        Object[][] cases = {{0f, "REF-1", 511}, {100000f, "REF-1", 510}, {99999.99f, "REFERENCIA-16-CH", 512}};
        for (Object[] c : cases) {
            session.authorize(host, (Float) c[0], (String) c[1], null, listener);
            flow.until(() -> results.size() == 1);
            // Removing the error empties the list again, so the next case's wait on size 1 is for
            // its own result.
            MPOSError error = (MPOSError) results.remove(0);
            assertEquals(c[2], error.getErrorCode());
            assertEquals(Constants.errorMap.get(c[2]), error.getMessage());
        }
        session.authorize(host, 25.50f, "REF-1", null, listener);
        // Back on the card screen ends the sale with error 507, with no screen shown for the
        // error.
        flow.at("ValidationCardFragment").back().until(() -> results.size() == 1);
        assertEquals(507, ((MPOSError) results.get(0)).getErrorCode());
        readCard(CREDIT, null);
        // Closing the screen without a result also gives 507, as the list's second entry.
        flow.close().until(() -> results.size() == 2);
        assertEquals(507, ((MPOSError) results.get(1)).getErrorCode());
    }

    @Test
    public void standAloneSwipeAfterAPulledChipWithKeypadAmountAndInstallments() {
        // The stand-alone sale is started with no amount or reference, so the amount is typed on
        // the keypad later.
        session.authorizeStandAlone(host, listener);
        flow.at("ValidationCardFragment");
        // A chip card read and pulled out before the stripe card is swiped.
        Flow.pinpad().insertCard(DEBIT_CHIP);
        flow.untilShown("4545********7890");
        Flow.pinpad().removeCard();
        flow.untilShown("No retire la tarjeta");
        Flow.pinpad().swipeCard(CREDIT);
        flow.untilShown("4111********1111").tap(R.id.tvNext).untilShown("Pagar");
        // With no amount yet, Pagar is refused with an alert.
        flow.tap(R.id.tvPayment).untilShown("Monto debe ser mayor a 0.01").ok();
        // The keys press C after a digit, three dots and a third decimal digit; after all of them
        // the field must read 12.50.
        for (int key : new int[] {R.id.num9, R.id.numC, R.id.numDot, R.id.num0, R.id.num1, R.id.num2, R.id.numDot, R.id.num5, R.id.numDot, R.id.num0, R.id.num9})
            flow.tap(key);
        assertEquals("12.50", flow.text(R.id.tvInputAmount));
        flow.tap(R.id.tvInstallment).at("AuthorizationInstallmentFragment");
        NumberPicker picker = flow.view(R.id.numberPicker);
        picker.setValue(3);
        // NumberPicker.setValue does not call the change listener, so the test calls it itself
        // with old value 1 and new value 3.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 3);
        flow.tap(R.id.tvNext).at("AuthorizationFragment");
        assertEquals("3 Cuotas", flow.text(R.id.tvInstallment));
        flow.tap(R.id.tvPayment).untilShown("Número de referencia").tap(R.id.tvNext).at("AuthorizationEmailFragment");
        flow.tap(R.id.tvNext).at("AuthorizationSignatureFragment").draw(R.id.spSignature).tap(R.id.tvNext);
        flow.at("AuthorizationDNIFragment").type(R.id.etDNI, "12345678").tap(R.id.tvNext);
        flow.at("VoucherTransactionFragment");
        // Three installments appear as "CUOTAS: 03", next to the amount typed on the keypad.
        assertTrue(flow.shows("CUOTAS: 03") && flow.shows("S/ 12.50"));
    }
}
