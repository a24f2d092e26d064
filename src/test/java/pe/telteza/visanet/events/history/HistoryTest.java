/*
 * Drives the batch history screens of a real-mode session against a GatewayStub. setUp records
 * three authorizations and one cancellation through MPOSConnection, so the batch holds a voided
 * sale, an authorized sale and a denied sale as tickets 0001 to 0003. Each test opens the history
 * with session.history or historyStandAlone. It then reads rows through list(), row() and color(),
 * and opens a row's dialog with press(). The listener fields voucher and error record what the
 * session reports back, and tests poll them with flow.until. tearDown stops the gateway after
 * every test.
 */
package pe.telteza.visanet.events.history;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import pe.telteza.visanet.Flow;
import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSManagerSession;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSTransaction;
import pe.telteza.visanet.manager.listener.MPOSHistoryListener;
import stubs.gateway.GatewayStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The batch history through MPOSManagerSession.history and historyStandAlone in real mode, after
 * two sales (the first one voided) and one denied sale made against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * VOIDED is the card of the sale setUp cancels and SOLD the card of the sale left authorized.
     * Tests that void from the screen swipe SOLD again, because the gateway refuses a void made
     * with a different card (see MPOSConnectionTest.refundOfASaleOfTheSameCardOnly).
     */
    static final String VOIDED = "4111111111111111=28121011234", SOLD = "4545451234567890=29121011234";
    /**
     * Expected ARGB text colours of the status column, compared with getCurrentTextColor:
     * authorized rows are BLUE, while refunded and denied rows are ORANGE.
     */
    static final int BLUE = 0xFF1A1F71, ORANGE = 0xFFC45500;

    final GatewayStub gateway = new GatewayStub();
    FragmentActivity host;
    MPOSManagerSession session;
    Flow flow;
    /**
     * voided and sold keep setUp's authorization responses, so rows and vouchers can be checked
     * against their dates, times, ticket numbers and UUIDs. voucher is filled only by
     * mPOSGetVoucher.
     */
    MPOSResponseBean voided, sold, voucher;
    /**
     * Stays null until mPOSHistoryError runs; tests wait for it after leaving the history screen.
     */
    MPOSError error;

    /**
     * Shared by every test. mPOSCancellationComplete records nothing, so a void is seen only
     * through the screens or a later voucher.
     */
    final MPOSHistoryListener listener = new MPOSHistoryListener() {
        public void mPOSGetVoucher(MPOSResponseBean bean) {
            voucher = bean;
        }

        public void mPOSCancellationComplete(MPOSResponseBean bean) {
        }

        public void mPOSHistoryError(MPOSError e) {
            error = e;
        }
    };

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // realMode links the session to the gateway with pinpad serial BP5000001; flow is then
        // built on the same host and session to drive its fragments.
        session = Flow.realMode(host, gateway, "BP5000001");
        flow = new Flow(host, session);
        MPOSMerchant merchant = Flow.merchant("BP5000001");
        // Flow.call runs a service with a listener and returns what it reported. Call order sets
        // the ticket numbers the row assertions expect, and only this sale carries a reference
        // ("PED-1"); the others show "-".
        voided = (MPOSResponseBean) Flow.call(l -> MPOSConnection.serviceAuthorization(card(VOIDED, 25.5f, "PED-1"), merchant, l));
        sold = (MPOSResponseBean) Flow.call(l -> MPOSConnection.serviceAuthorization(card(SOLD, 10f, null), merchant, l));
        // The response is not kept; tests only expect this sale to be listed as ticket 0003 with
        // status DENIED.
        Flow.call(l -> MPOSConnection.serviceAuthorization(card("4222222222222222=20011011234", 5f, null), merchant, l));
        // Voids the first sale by its own ticket number, using the same card and a zero amount.
        // Its row then reads ANULADO but still shows the original 25.50.
        Flow.call(l -> MPOSConnection.serviceCancellation(card(VOIDED, 0, null), merchant, voided.getTicketNumber(), l));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }


    /**
     * Builds a magnetic-card sale; a null reference is allowed and is listed as "-".
     */
    static MPOSTransaction card(String track2, float amount, String reference) {
        MPOSTransaction transaction = Flow.card(track2, MPOSConnection.MPOS_TYPE_MAGNETIC_CARD);
        transaction.setAmount(amount);
        transaction.setReferenceNumber(reference);
        return transaction;
    }

    /** The list once loaded, laid out tall enough for every row. */
    RecyclerView list() {
        // Makes sure the history screen is current before its RecyclerView is looked up.
        flow.at("HistoryFragment");
        RecyclerView list = flow.view(R.id.rvHistory);
        // A RecyclerView has no child views until it is laid out. Measuring at exactly 480x2000
        // and laying it out binds every row of these three-row batches, so getChildAt(position)
        // matches the row position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** A row's texts, '|'-joined. */
    static String row(RecyclerView list, int position) {
        StringBuilder texts = new StringBuilder();
        // The id order fixes the field order: ticket, date, time, amount, bank, reference, masked
        // card and status. Every field is followed by '|', so expected strings end with '|'.
        for (int id : new int[] {R.id.tvTicketNumber, R.id.tvTransactionLocalDate, R.id.tvTransactionLocalTime, R.id.tvTransactionAmount,
                R.id.tvBankName, R.id.tvMerchantReferenceNumber, R.id.tvTrack2, R.id.tvTransactionStatus})
            texts.append(((TextView) list.getChildAt(position).findViewById(id)).getText()).append('|');
        return texts.toString();
    }

    static int color(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvTransactionStatus)).getCurrentTextColor();
    }

    /** Long-presses a row: the dialog it opens, or null. */
    Dialog press(int position) {
        // Keeps the dialog that was latest before the click, so a press that opens nothing is not
        // mistaken for an earlier dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // Calls list() again so the row view is laid out after any navigation since the last
        // press.
        list().getChildAt(position).performLongClick();
        // Lets queued main-looper work run so the dialog is shown before it is read.
        Flow.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Identity comparison: the result is null when no new dialog appeared or the new one is
        // not showing, as for the denied row.
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void historyListsTheBatchAndMailsAVoucher() {
        // With a voucher required, the voucher screen offers to mail the voucher instead of
        // handing it to the listener, so voucher is still null at the end.
        session.setIsVoucherRequired(true);
        session.history(host, listener);
        RecyclerView list = list();
        // The batch number is padded to three digits: "1" gives "Lote 001", and "12" gives "Lote
        // 012" in the next test.
        assertEquals("Lote 001", flow.text(R.id.tvTitle));
        assertEquals(3, list.getChildCount());
        assertEquals("0001|" + voided.getTransactionLocalDate() + "|" + voided.getTransactionLocalTime()
                + "|S/ 25.50|BANCO DE CREDITO|PED-1|************1111|ANULADO|", row(list, 0));
        assertEquals("0002|" + sold.getTransactionLocalDate() + "|" + sold.getTransactionLocalTime()
                + "|S/ 10.00|BANCO CONTINENTAL|-|************7890|AUTORIZADO|", row(list, 1));
        // Only the ticket and the status of the denied row are pinned.
        assertTrue(row(list, 2), row(list, 2).startsWith("0003|") && row(list, 2).endsWith("|DENEGADO|"));

        // press(1) long-presses the authorized SOLD row and opens its voucher from the dialog.
        press(1).findViewById(R.id.buttonVoucher).performClick();
        flow.at("VoucherTransactionFragment");
        assertEquals("VENTA - BANCO CONTINENTAL", flow.text(R.id.tvBankName));
        assertEquals("Enviar Correo", flow.text(R.id.tvNext));
        // Opening the voucher screen sends nothing; a mail goes out only after an address is
        // submitted.
        assertTrue(gateway.outbox.isEmpty());
        // tvNext leads to the email screen, and tapping it there with a valid address sends the
        // mail.
        flow.tap(R.id.tvNext).at("HistoryEmailFragment").type(R.id.etEmail, "cliente@correo.pe").tap(R.id.tvNext);
        // Dismissing the confirmation returns to the list rather than ending the history.
        flow.untilShown("Voucher enviado correctamente").ok().at("HistoryFragment");
        GatewayStub.Mail mail = gateway.outbox.get(0);
        assertEquals("cliente@correo.pe", mail.to);
        // The body begins with the status, bank, masked card and amount of the mailed sale.
        assertTrue(mail.body, mail.body.startsWith("AUTHORIZED BANCO CONTINENTAL ************7890 S/ 10.00 REF 2"));

        // Going back from the list ends the history with error 507, the code LinkTerminalTest
        // shows as "Operación cancelada."; no voucher reached the listener.
        flow.back().until(() -> error != null);
        assertEquals(507, error.getErrorCode());
        assertNull(voucher);
    }

    @Test
    public void listKeepsKnownStatusesPaddedInTheirColours() throws Exception {
        // Four operations with tickets 7 to 10, all the same except reference, ticket, UUID and
        // status; PENDING is ticket 9.
        JSONArray operations = new JSONArray();
        String[] statuses = {"AUTHORIZED", "REFUNDED", "PENDING", "DENIED"};
        for (int i = 0; i < statuses.length; i++)
            operations.put(new JSONObject().put("bank", "BBVA").put("amount", "1.5").put("batch", "12").put("currencyLabel", "US$")
                    .put("track2", "****4444").put("referenceNumber", "R" + i).put("status", statuses[i]).put("ticket", String.valueOf(7 + i))
                    .put("transactionDate", "01/02/26").put("transactionTime", "10:00:00").put("transactionUUID", "u" + i));
        // A gateway whose batch also holds an operation in another status.
        HttpServer server = Flow.answering(new JSONObject().put("batchNumber", "12").put("operations", operations.toString()));
        try {
            session.history(host, listener);
            RecyclerView list = list();
            assertEquals("Lote 012", flow.text(R.id.tvTitle));
            // PENDING is left out, so the tickets jump from 0008 to 0010 and only three rows
            // remain.
            assertEquals(3, list.getChildCount());
            // "1.5" with label "US$" is shown as "US$ 1.50", ticket "7" as "0007", and batch "12"
            // as "Lote 012" above.
            assertEquals("0007|01/02/26|10:00:00|US$ 1.50|BBVA|R0|****4444|AUTORIZADO|", row(list, 0));
            // REFUNDED is shown with the same word, ANULADO, that the voided sale gets in the
            // first test.
            assertEquals("0008|01/02/26|10:00:00|US$ 1.50|BBVA|R1|****4444|ANULADO|", row(list, 1));
            assertEquals("0010|01/02/26|10:00:00|US$ 1.50|BBVA|R3|****4444|DENEGADO|", row(list, 2));
            assertEquals(BLUE, color(list, 0));
            assertEquals(ORANGE, color(list, 1));
            assertEquals(ORANGE, color(list, 2));
        } finally {
            // Stops the answering server even when an assertion fails, so later tests reach the
            // normal gateway.
            server.stop(0);
        }
    }

    @Test
    public void dialogOffersWhatTheRowAllows() {
        session.setIsVoucherRequired(true);
        session.history(host, listener);
        // Long-pressing the denied row opens no dialog.
        assertNull(press(2));

        Dialog dialog = press(1);
        // The authorized row offers a void; with a voucher required, its voucher button reads
        // "Voucher".
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonCancelTransaction).getVisibility());
        assertEquals("Voucher", ((TextView) dialog.findViewById(R.id.buttonVoucher)).getText().toString());
        // buttonCancel only closes the dialog; the test stays on the list.
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());

        dialog = press(0);
        // A voided row hides the void button but still offers its voucher.
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonCancelTransaction).getVisibility());
        dialog.findViewById(R.id.buttonVoucher).performClick();
        flow.at("VoucherTransactionFragment");
        // The voucher of a voided row is titled "Anulación" and its bank line starts with
        // "ANULACION", where a sale's starts with "VENTA".
        assertEquals("Anulación", flow.text(R.id.tvTitleBar));
        assertEquals("ANULACION - BANCO DE CREDITO", flow.text(R.id.tvBankName));
        // "cliente@correo" is refused by the email check, so the outbox stays empty.
        flow.tap(R.id.tvNext).at("HistoryEmailFragment").type(R.id.etEmail, "cliente@correo").tap(R.id.tvNext);
        assertTrue(flow.shows("Debe ingresar un email válido"));
        assertTrue(gateway.outbox.isEmpty());

        // Closing the history ends it with 507, as going back does in the first test.
        flow.close().until(() -> error != null);
        assertEquals(507, error.getErrorCode());
    }

    @Test
    public void anularInLibraryModeReturnsTheVoid() {
        // With no voucher required, the void's result is handed to mPOSGetVoucher instead of a
        // mailing screen.
        session.setIsVoucherRequired(false);
        session.history(host, listener);
        press(1).findViewById(R.id.buttonCancelTransaction).performClick();
        flow.at("ValidationCardFragment");
        // The void screen opens with the chosen sale's ticket filled in and locked.
        TextView ticket = flow.top().findViewById(R.id.etTicketNumber);
        assertEquals(sold.getTicketNumber(), ticket.getText().toString());
        assertFalse(ticket.isEnabled());

        // The same card as the sale must be swiped for the gateway to accept the void.
        Flow.pinpad().swipeCard(SOLD);
        flow.until(() -> flow.view(R.id.tvNext).isShown()).tap(R.id.tvNext);
        // Tapping next on the success screen returns the void to the listener.
        flow.untilShown("Anulación Exitosa").tap(R.id.tvNext).until(() -> voucher != null);
        // The void keeps the original sale's ticket number and has status REFUNDED.
        assertEquals("REFUNDED", voucher.getStatusType());
        assertEquals(sold.getTicketNumber(), voucher.getTicketNumber());
        assertNull(error);
    }

    @Test
    public void standAloneReloadsAfterAnularAndReturnsTheVoucher() {
        session.setIsVoucherRequired(false);
        // The stand-alone history labels the voucher button "Obtener Voucher". After a void it
        // reloads the list instead of returning the void's voucher.
        session.historyStandAlone(host, listener);
        Dialog dialog = press(1);
        assertEquals("Obtener Voucher", ((TextView) dialog.findViewById(R.id.buttonVoucher)).getText().toString());
        dialog.findViewById(R.id.buttonCancelTransaction).performClick();
        flow.at("ValidationCardFragment");
        Flow.pinpad().swipeCard(SOLD);
        flow.until(() -> flow.view(R.id.tvNext).isShown()).tap(R.id.tvNext);
        flow.untilShown("Anulación Exitosa").tap(R.id.tvNext);
        // The reloaded list shows the voided sale as ANULADO, and the listener still has no
        // voucher.
        assertTrue(row(list(), 1).endsWith("|ANULADO|"));
        assertNull(voucher);

        // The voucher of the now voided row reaches the listener, with status REFUNDED and the
        // UUID of the original sale.
        press(1).findViewById(R.id.buttonVoucher).performClick();
        flow.until(() -> voucher != null);
        assertTrue(voucher.isResponseSuccessful());
        assertEquals("REFUNDED", voucher.getStatusType());
        assertEquals(sold.getTransactionUUID(), voucher.getTransactionUUID());
    }
}
