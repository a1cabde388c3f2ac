package com.evdalin.android.pi;

import static com.evdalin.till.console.Ecr.call;
import static org.junit.Assert.*;

import com.evdalin.till.console.Ecr;
import com.evdalin.till.console.TillConsole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Viva.com terminal app and the Ciontek printer, from the console. */
public class VivaWalletTest {
    static final String VIVA = "viva-wallet.local";

    static JSONObject trigger(String type, String origRef) throws Exception {
        JSONObject t = new JSONObject().put("service-id", "T0").put("term-tx-type", type).put("term-currency-code", "EUR")
                .put("term-tx-amount", 1234).put("term-extra-amount", 100).put("term-send-receipt", 1).put("term-request-id", "r-" + type);
        return origRef == null ? t : t.put("term-orig-ref", origRef);
    }

    static void enable(TillConsole console) throws Exception {
        console.value(call("enableOptionalCommandHandler", "viva-wallet"));
        assertEquals(VIVA, console.value(call("connectDevice", VIVA, false, VIVA, JSONObject.NULL)));
        console.value(call("executeCommand", VIVA, "prop-set", new JSONObject().put("service-id", "T0").put("term-activated", 1), 5000));
    }

    static String request(TillConsole console) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            JSONObject started = console.send("{\"host\":\"started\"}");
            if (started.get("result") != JSONObject.NULL)
                return started.getJSONObject("result").getString("data");
        }
        throw new AssertionError("The app started nothing");
    }

    static String reply(JSONObject params) throws Exception {
        return new JSONObject().put("host", "viva-reply").put("params", params).toString();
    }

    @Test
    public void refusedWithoutTheVivaApp() throws Exception {
        try (TillConsole console = TillConsole.withCommServer()) {
            JSONObject refused = console.send(call("enableOptionalCommandHandler", "viva-wallet")).getJSONObject("result").getJSONObject("value");
            assertEquals("Viva.com | Terminal app not installed.", refused.getString("message"));
        }
    }

    @Test
    public void paymentsThroughTheVivaApp() throws Exception {
        try (TillConsole console = TillConsole.withCommServer("{\"host\":\"install-package\",\"package\":\"com.vivawallet.spoc.payapp\"}")) {
            enable(console);

            Ecr purchase = new Ecr(console, VIVA, trigger("purchase", null));
            String sale = request(console);
            assertTrue(sale, sale.startsWith("vivapayclient://pay/v1?") && sale.contains("action=sale") && sale.contains("amount=1334")
                    && sale.contains("tipAmount=100") && sale.contains("clientTransactionId=r-purchase"));
            console.send(reply(new JSONObject().put("status", "success").put("amount", "1334").put("tipAmount", "100").put("tid", "VT0001")
                    .put("rrn", "123456789012").put("orderCode", "1234567890123456").put("accountNumber", "411111xxxxxx1111")
                    .put("transactionDate", "2026-12-12T10:00:00+01:00").put("entryMode", "07").put("currency", "EUR")));
            purchase.end();
            assertTrue(purchase.success);
            assertTrue(purchase.showed("msg.result.purchase.ok"));
            JSONObject receipt = purchase.first("card-receipt");
            assertEquals(1334, receipt.getInt("card-receipt-tx-amount"));
            assertEquals("1234567890123456", receipt.getString("card-transaction-reference"));

            Ecr declined = new Ecr(console, VIVA, trigger("purchase", null));
            request(console);
            console.send(reply(new JSONObject().put("status", "fail").put("message", "Declined")));
            assertFalse(declined.end().success);
            assertTrue(declined.showed("msg.result.purchase.failed"));

            JSONArray noReference = (JSONArray) console.value(call("executeCommand", VIVA, "term-trigger", trigger("refund", null), 5000));
            assertEquals("unsupported-transaction-type", noReference.getJSONObject(1).getString("error-code"));
            Ecr refund = new Ecr(console, VIVA, trigger("refund", "1234567890123456"));
            String cancel = request(console);
            assertTrue(cancel, cancel.contains("action=cancel") && cancel.contains("orderCode=1234567890123456") && cancel.contains("amount=1334"));
            console.send(reply(new JSONObject().put("status", "success").put("orderCode", "1234567890123457")));
            assertTrue(refund.end().success);

            Ecr reversal = new Ecr(console, VIVA, trigger("reversal", "123456"));
            String reverse = request(console);
            assertTrue(reverse, reverse.contains("action=cancel") && reverse.contains("referenceNumber=123456") && !reverse.contains("amount="));
            console.send(reply(new JSONObject().put("status", "success")));
            assertTrue(reversal.end().success);

            Ecr aborted = new Ecr(console, VIVA, trigger("purchase", null));
            request(console);
            console.value(call("executeCommand", VIVA, "term-cancel", new JSONObject().put("service-id", "T0"), 5000));
            assertTrue(request(console).contains("action=abort"));
            console.value(call("executeCommand", VIVA, "term-cancel", new JSONObject().put("service-id", "T0"), 5000));
            assertFalse(aborted.end().success);
            assertTrue(aborted.showed("msg.result.purchase.aborted"));
        }
    }

    @Test
    public void escPosToTheCiontekPrinterReachesItsBitmapPrint() throws Exception {
        try (TillConsole console = TillConsole.withCommServer("{\"host\":\"install-package\",\"package\":\"com.vivawallet.spoc.payapp\"}", "{\"host\":\"pos-service\"}")) {
            enable(console);
            JSONArray services = (JSONArray) console.value(call("executeCommand", VIVA, "enum-services", new JSONObject(), 5000));
            assertEquals("P0", services.getJSONObject(1).getJSONArray("service").getJSONObject(1).getString("service-id"));
            console.value(call("executeCommand", VIVA, "serial-open", new JSONObject().put("service-id", "P0"), 5000));
            console.value(call("executeCommand", VIVA, "serial-write",
                    new JSONObject().put("service-id", "P0").put("serial-data", "Total 13.34\n\u001dV\u0000"), 30000));
            JSONArray printed = console.send("{\"host\":\"pos-printed\"}").getJSONArray("result");
            assertEquals(1, printed.length());
            assertEquals(384, printed.getJSONObject(0).getInt("width"));
            assertTrue(printed.toString(), printed.getJSONObject(0).getInt("dark") > 50);
        }
    }
}
