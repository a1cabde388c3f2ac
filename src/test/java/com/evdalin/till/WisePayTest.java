/*
 * Runs the WisePay handler from the console, with the payment app stood in for by host steps. The
 * test enables the handler, connects it and activates service T0, then triggers transactions
 * through Ecr. For each one, started waits for the intent the handler launched, and result builds
 * the activity result sent back. A reversal before any purchase is refused straight away. A
 * purchase approved for less than requested gives a receipt with the approved amount. A reversal
 * that comes back with code 0 ends aborted, and a purchase answered with code -2 fails.
 */
package com.evdalin.till;

import static com.evdalin.till.console.Ecr.call;
import static org.junit.Assert.*;

import com.evdalin.till.console.Ecr;
import com.evdalin.till.console.TillConsole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The WisePay app's payments, from the console. */
public class WisePayTest {
    static final String WISEPAY = "com.bbpos.www.payment_gp";

    /**
     * 1234 with no extra amount shows up in the payment intent as amount "12.34" and tipAmount
     * "0.0".
     */
    static JSONObject trigger(String type) throws Exception {
        return new JSONObject().put("service-id", "T0").put("term-tx-type", type).put("term-currency-code", "EUR")
                .put("term-tx-amount", 1234).put("term-send-receipt", 1);
    }

    static JSONObject started(TillConsole console) throws Exception {
        // Polls every 100 ms for up to 10 s; the result stays JSON null until the handler has
        // started an intent.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            JSONObject started = console.send("{\"host\":\"started\"}");
            if (started.get("result") != JSONObject.NULL)
                return started.getJSONObject("result");
        }
        throw new AssertionError("The app started nothing");
    }

    static String result(int code, JSONObject extras) throws Exception {
        // The code is the Android activity result code: -1 is RESULT_OK and 0 is RESULT_CANCELED.
        return new JSONObject().put("host", "activity-result").put("code", code).put("extras", extras).toString();
    }

    @Test
    public void purchaseOutcomesAndReversalThroughTheWisePayApp() throws Exception {
        try (TillConsole console = TillConsole.withCommServer()) {
            console.value(call("enableOptionalCommandHandler", "wisepay"));
            assertEquals(WISEPAY, console.value(call("connectDevice", WISEPAY, false, "till-0042/WisePay", JSONObject.NULL)));
            console.value(call("executeCommand", WISEPAY, "prop-set", new JSONObject().put("service-id", "T0").put("term-activated", 1), 5000));

            // With no earlier purchase, the refusal comes in the direct reply; element 1 holds the
            // error.
            JSONArray refused = (JSONArray) console.value(call("executeCommand", WISEPAY, "term-trigger", trigger("reversal"), 5000));
            assertEquals("No previous transaction to reverse", refused.getJSONObject(1).getString("error-message"));

            // Ecr sends the trigger and returns before the outcome, so started can pick up the
            // intent.
            Ecr purchase = new Ecr(console, WISEPAY, trigger("purchase"));
            JSONObject payment = started(console);
            assertEquals("android.intent.action.PAYMENT", payment.getString("action"));
            assertEquals("12.34", payment.getJSONObject("extras").getString("amount"));
            assertEquals("0.0", payment.getJSONObject("extras").getString("tipAmount"));
            JSONObject receiptData = new JSONObject().put("txnid", "WP0001").put("stan", "000123").put("approvalCode", "A1B2C3")
                    .put("transactionDate", "1765540000000").put("entryMode", "CONTACTLESS").put("cvmMode", "NO_CVM")
                    .put("terminalMid", "M001").put("terminalTid", "T001").put("batchNumber", "7").put("maskedPan", "411111XXXXXX1111")
                    .put("amountDetails", new JSONObject().put("requestedAmount", "12.34").put("approvedAmount", "10.00"));
            // The receipt data goes in as a JSON string under the "json" extra, not as a nested
            // object.
            console.send(result(-1, new JSONObject().put("json", new JSONObject().put("receiptData", receiptData).toString())));
            assertTrue(purchase.end().success);
            assertTrue(purchase.showed("msg.result.purchase.ok"));
            JSONObject receipt = purchase.first("card-receipt");
            // The approved "10.00", not the requested "12.34", gives 1000 on the receipt.
            assertEquals(1000, receipt.getInt("card-receipt-tx-amount"));
            assertEquals("EUR", receipt.getString("card-receipt-currency-code"));

            Ecr reversal = new Ecr(console, WISEPAY, trigger("reversal"));
            JSONObject voidRequest = started(console);
            assertEquals("android.intent.action.PAYMENT_VOID", voidRequest.getString("action"));
            // The void carries the purchase's txnid WP0001 as transactionId, so the reversal
            // targets the last purchase.
            assertEquals("WP0001", voidRequest.getJSONObject("extras").getString("transactionId"));
            // A cancelled result (code 0) aborts the reversal rather than failing it.
            console.send(result(0, new JSONObject()));
            assertFalse(reversal.end().success);
            assertTrue(reversal.showed("msg.result.reversal.aborted"));

            Ecr failed = new Ecr(console, WISEPAY, trigger("purchase"));
            started(console);
            // Code -2 is neither OK nor cancelled, and the purchase ends as failed.
            console.send(result(-2, new JSONObject()));
            assertFalse(failed.end().success);
            assertTrue(failed.showed("msg.result.purchase.failed"));
        }
    }
}
