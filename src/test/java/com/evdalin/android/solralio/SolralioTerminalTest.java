package com.evdalin.android.solralio;

import static com.evdalin.till.console.Ecr.call;
import static org.junit.Assert.*;

import com.evdalin.till.console.Ecr;
import com.evdalin.till.console.TillConsole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Solralio terminal from the console, on a Solralio T650P and on another device. */
public class SolralioTerminalTest {
    static final String TERMINAL = "com.solralio.payment";

    static JSONObject trigger(String type, String origRef) throws org.json.JSONException {
        JSONObject t = new JSONObject().put("service-id", "T0").put("term-tx-type", type).put("term-currency-code", "EUR")
                .put("term-tx-amount", 1234).put("term-extra-amount", 100).put("term-send-receipt", 1).put("term-request-id", "r-" + type);
        return origRef == null ? t : t.put("term-orig-ref", origRef);
    }

    static TillConsole onTerminal() throws Exception {
        TillConsole console = TillConsole.withCommServer("{\"host\":\"device\",\"manufacturer\":\"Solralio\",\"model\":\"T650P\"}");
        console.value(call("enableOptionalCommandHandler", "solralio"));
        assertEquals(TERMINAL, console.value(call("connectDevice", TERMINAL, false, TERMINAL, JSONObject.NULL)));
        console.value(call("executeCommand", TERMINAL, "prop-set", new JSONObject().put("service-id", "T0").put("term-activated", 1), 5000));
        console.send("{\"host\":\"card\",\"pan\":\"4111111111111111\",\"holder\":\"A CARDHOLDER\"}");
        return console;
    }

    @Test
    public void purchaseWithTipOnTheTerminal() throws Exception {
        try (TillConsole console = onTerminal()) {
            Ecr purchase = new Ecr(console, TERMINAL, trigger("purchase", null)).end();
            assertTrue(purchase.success);
            assertEquals("begin", purchase.first("term-event").getString("term-tx-state"));
            assertTrue(purchase.showed("msg.result.purchase.ok"));
            JSONObject receipt = purchase.first("card-receipt");
            assertEquals(1334, receipt.getInt("card-receipt-tx-amount"));
            assertEquals(100, receipt.getInt("card-receipt-extra-amount"));
            assertEquals("purchase", receipt.getString("card-transaction-type"));
        }
    }

    @Test
    public void refundAndReversalByTheReferencesOfPurchases() throws Exception {
        try (TillConsole console = onTerminal()) {
            String reference = new Ecr(console, TERMINAL, trigger("purchase", null)).end().first("card-receipt").getString("card-transaction-reference");
            Ecr refund = new Ecr(console, TERMINAL, trigger("refund", reference)).end();
            assertTrue(refund.requests.toString(), refund.success);
            assertEquals("refund", refund.first("card-receipt").getString("card-transaction-type"));
            // A refunded purchase is no longer a purchase that can be reversed: reverse another.
            assertFalse(new Ecr(console, TERMINAL, trigger("reversal", reference)).end().success);
            reference = new Ecr(console, TERMINAL, trigger("purchase", null)).end().first("card-receipt").getString("card-transaction-reference");
            Ecr reversal = new Ecr(console, TERMINAL, trigger("reversal", reference)).end();
            assertTrue(reversal.requests.toString(), reversal.success);
            assertEquals("purchase-reversal", reversal.first("card-receipt").getString("card-transaction-type"));
            assertEquals(1334, reversal.first("card-receipt").getInt("card-receipt-tx-amount"));
            // Recovered, the void's receipt is still a purchase reversal.
            Ecr recovered = new Ecr(console, TERMINAL, trigger("recover", null).put("term-request-id", "r-reversal")).end();
            assertTrue(recovered.requests.toString(), recovered.success);
            assertEquals("purchase-reversal", recovered.first("card-receipt").getString("card-transaction-type"));
        }
    }

    @Test
    public void escPosToTheBuiltInPrinterReachesTheTerminalsPrint() throws Exception {
        try (TillConsole console = onTerminal()) {
            console.value(call("executeCommand", TERMINAL, "serial-open", new JSONObject().put("service-id", "P0"), 5000));
            JSONArray written = (JSONArray) console.value(call("executeCommand", TERMINAL, "serial-write",
                    new JSONObject().put("service-id", "P0").put("serial-data", "Total 13.34\n\u001dV\u0000"), 30000));
            assertEquals("ack", written.getString(0));
            JSONArray printed = console.send("{\"host\":\"terminal-printed\"}").getJSONArray("result");
            assertEquals(1, printed.length());
            assertTrue(printed.getString(0), printed.getString(0).startsWith("<img src=\"data:image/png;base64,"));
        }
    }

    @Test
    public void otherDevicesRefuseTheIntegratedTerminalButRunARemoteOne() throws Exception {
        try (TillConsole console = TillConsole.withCommServer()) {
            JSONObject refused = console.send(call("enableOptionalCommandHandler", "solralio")).getJSONObject("result").getJSONObject("value");
            assertEquals("Not a Solralio terminal device", refused.getString("message"));
            console.send("{\"host\":\"lan\",\"address\":\"10.77.0.1/24\"}");
            console.value(call("registerVirtualDevice", "10.77.0.1", 0, "Counter terminal", "solralio", "none", "sol1", "term"));
            assertEquals("10.77.0.1", console.value(call("connectDevice", "10.77.0.1", false, "sol1", JSONObject.NULL)));
            console.value(call("executeCommand", "10.77.0.1", "prop-set", new JSONObject().put("service-id", "T0").put("term-activated", 1), 5000));
            console.send("{\"host\":\"card\",\"pan\":\"5555555555554444\",\"holder\":\"B CARDHOLDER\",\"presentation\":\"CHIP\"}");
            Ecr purchase = new Ecr(console, "10.77.0.1", trigger("purchase", null)).end();
            assertTrue(purchase.success);
            assertEquals("chip", purchase.first("card-receipt").getString("card-receipt-entry-mode"));
        }
    }
}
