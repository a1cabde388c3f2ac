/*
 * Drives a terminal service through a test device. A transaction trigger is refused until a
 * property write activates the service. After that, its parameters arrive parsed in the recorded
 * options, and a receipt sent without a required tag fails.
 */
package com.evdalin.till.pi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TerminalServiceTest {

    /**
     * Records each triggered transaction instead of reaching a terminal; cancelling does nothing.
     */
    static class Terminal extends TerminalService {
        final List<TransactionOptions> triggered = new ArrayList<>();

        Terminal(AbstractCommandHandler handler) {
            super(handler, "T0", "Terminal", null);
        }

        @Override protected void triggerTerminalTransaction(TransactionOptions opt) { triggered.add(opt); }
        @Override protected void cancelTerminalTransaction() {}
    }

    @Test
    public void triggerNeedsActivationAndReceiptNeedsItsTags() throws Exception {
        TestDevice device = new TestDevice("dev-1");
        Terminal terminal = new Terminal(device);
        device.updateServices(List.of(terminal), List.of());
        device.open("ecr-1", false, null);

        TLV trigger = TestDevice.command(TLV.Tag.TILL_TERM_TRIGGER, "T0",
                new TLV(TLV.Tag.TILL_TERM_TX_TYPE, "purchase"), new TLV(TLV.Tag.TILL_TERM_CURRENCY_CODE, "EUR"),
                new TLV(TLV.Tag.TILL_TERM_TX_AMOUNT, 1234), new TLV(TLV.Tag.TILL_TERM_EXTRA_AMOUNT, 100));
        TLV refused = device.handleCommand(trigger, 1000);
        assertEquals(TLV.Tag.TILL_NACK, refused.tag());
        assertEquals("general-error", refused.getString(TLV.Tag.TILL_ERROR_CODE, null));
        assertTrue(terminal.triggered.isEmpty());

        device.handleCommand(TestDevice.command(TLV.Tag.TILL_PROP_SET, "T0", new TLV(TLV.Tag.TILL_TERM_ACTIVATED, 1)), 1000);
        assertEquals(TLV.Tag.TILL_ACK, device.handleCommand(trigger, 1000).tag());
        TerminalService.TransactionOptions opt = terminal.triggered.get(0);
        assertEquals(TerminalService.TransactionOptions.Command.PURCHASE, opt.command);
        assertEquals("EUR", opt.currencyCode);
        // The asserted values fit amounts given in hundredths: 1234 + 100 = 1334 gives 13.34 for
        // txAmount, and the extra 100 gives 1.00.
        assertEquals(13.34, opt.txAmount, 1e-9);
        assertEquals(1.00, opt.extraAmount, 1e-9);

        TerminalService.Receipt receipt = terminal.createReceipt(TerminalService.Receipt.TransactionType.PURCHASE, true, true)
                .transactionID("42");
        // The receipt has only its type, its two flags and a transaction ID, so send must fail
        // with a message that names the missing card receipt status tag.
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> receipt.send(1000));
        assertTrue(missing.getMessage(), missing.getMessage().contains("TILL_CARD_RECEIPT_STATUS"));
    }
}
