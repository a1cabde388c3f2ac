/*
 * Drives a Solralio terminal service directly through a command handler under Robolectric, with no
 * console in between. Before each test, open builds a Device holding one terminal service with the
 * id T0, opens the handler and takes the card out of the shared simulated terminal. Commands go in
 * through handleCommand and get a direct ACK or NACK. Progress comes back asynchronously through
 * pollRequest, which await drains. Tests check that triggers are refused until activation, that
 * some transaction types are unsupported, and that a cancel during the card wait aborts the
 * purchase.
 */
package com.evdalin.android.solralio;

import static org.junit.Assert.*;

import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.Comm;
import com.evdalin.till.pi.TLV;
import com.solralio.payment_sdk.SimulatedTerminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolralioTerminalServiceTest {
    ExecutorService pool = Executors.newCachedThreadPool();
    Device device;

    static class Device extends AbstractCommandHandler {
        Device() { super("solralio", "Terminal", Type.TERMINAL, "m", "v"); }
        /**
         * Registers s as the handler's only service, passing an empty second list to
         * updateServices.
         */
        void add(Service s) { updateServices(List.of(s), List.of()); }
    }

    @Before
    public void open() throws Exception {
        device = new Device();
        // The anonymous subclass turns verbose logging off and ignores device info reports.
        device.add(new SolralioServices.SolralioTerminalService(device, RuntimeEnvironment.getApplication(), pool, "127.0.0.1", "T0", "Terminal") {
            @Override protected boolean verboseLogging() { return false; }
            @Override protected void deviceInfoUpdated(String name, String model, String version) {}
        });
        device.open("ecr-1", false, null);
        // SimulatedTerminal.get() is shared by all tests, so the card is removed each time; with
        // no card, a purchase stops at the insert-card prompt that the cancel test waits for.
        SimulatedTerminal.get().removeCard();
    }

    TLV command(TLV.Tag tag, TLV... params) {
        List<TLV> list = new ArrayList<>(Arrays.asList(params));
        // Index 0 puts the service id first; command(TILL_TERM_CANCEL) becomes a cancel TLV
        // holding only TILL_SERVICE_ID "T0".
        list.add(0, new TLV(TLV.Tag.TILL_SERVICE_ID, "T0"));
        return new TLV(tag, list);
    }

    TLV trigger(String type) throws Exception {
        // Returns only the handler's immediate reply; the transaction's outcome arrives later
        // through pollRequest.
        return device.handleCommand(command(TLV.Tag.TILL_TERM_TRIGGER, new TLV(TLV.Tag.TILL_TERM_TX_TYPE, type),
                new TLV(TLV.Tag.TILL_TERM_CURRENCY_CODE, "EUR"), new TLV(TLV.Tag.TILL_TERM_TX_AMOUNT, 1234),
                new TLV(TLV.Tag.TILL_TERM_EXTRA_AMOUNT, 100), new TLV(TLV.Tag.TILL_TERM_SEND_RECEIPT, 1),
                new TLV(TLV.Tag.TILL_TERM_REQUEST_ID, "r1")), 1000);
    }

    /** Polls what the terminal sends until one carries this value; receipts are acknowledged. */
    TLV await(TLV.Tag tag, String value, List<TLV> seen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Comm.AsyncRequest<TLV> r = device.pollRequest(500);
            // A null request means nothing came within 500 ms; the loop keeps trying until the 20
            // s deadline.
            if (r == null) continue;
            seen.add(r.message);
            // Only receipts are answered, with an ACK under the request's id; other requests get
            // no response.
            if (r.message.tag() == TLV.Tag.TILL_CARD_RECEIPT)
                device.offerResponse(r.id, new TLV(TLV.Tag.TILL_ACK));
            // The null default means messages without the tag never match.
            if (value.equals(r.message.getString(tag, null)))
                return r.message;
        }
        // fail throws, so the return below is never reached; seen lists every message that
        // arrived.
        fail("no " + tag + " " + value + " in " + seen);
        return null;
    }

    @Test
    public void triggerNeedsActivationAndLogonAndCloseBatchAreUnsupported() throws Exception {
        assertEquals(TLV.Tag.TILL_NACK, trigger("purchase").tag());
        device.handleCommand(command(TLV.Tag.TILL_PROP_SET, new TLV(TLV.Tag.TILL_TERM_ACTIVATED, 1)), 1000);
        for (String type : new String[] { "logon", "close-batch" }) {
            TLV refused = trigger(type);
            assertEquals("unsupported-transaction-type", refused.getString(TLV.Tag.TILL_ERROR_CODE, null));
        }
    }

    @Test
    public void cancelWhileWaitingForTheCardAbortsThePurchase() throws Exception {
        device.handleCommand(command(TLV.Tag.TILL_PROP_SET, new TLV(TLV.Tag.TILL_TERM_ACTIVATED, 1)), 1000);
        assertEquals(TLV.Tag.TILL_ACK, trigger("purchase").tag());
        List<TLV> seen = new ArrayList<>();
        await(TLV.Tag.TILL_TERM_UI_DIALOG, "sale.insert-card", seen);
        assertEquals(TLV.Tag.TILL_ACK, device.handleCommand(command(TLV.Tag.TILL_TERM_CANCEL), 1000).tag());
        // seen and the poll queue carry on from the previous await, so the aborted dialog and then
        // the failure state must come in this order.
        await(TLV.Tag.TILL_TERM_UI_DIALOG, "msg.result.purchase.aborted", seen);
        await(TLV.Tag.TILL_TERM_TX_STATE, "failure", seen);
    }
}
