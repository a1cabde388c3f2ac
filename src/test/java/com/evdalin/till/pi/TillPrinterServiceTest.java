/*
 * Feeds ESC/POS bytes through serial-write commands into a customer display service and a receipt
 * printer service. The display test records each update it shows. The printer test answers status
 * requests from a status set it can change and records drawer kicks. Each assertion therefore
 * checks what the service made of the bytes.
 */
package com.evdalin.till.pi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class TillPrinterServiceTest {

    /**
     * Wraps raw bytes in a serial write command addressed to the given service.
     */
    static TLV write(String serviceId, byte[] data) {
        return TestDevice.command(TLV.Tag.TILL_SERIAL_WRITE, serviceId, new TLV(TLV.Tag.TILL_SERIAL_DATA, data));
    }

    @Test
    public void customerDisplayShowsTwoLinesOnCutAndRefreshesWhenTheSecondIsFull() throws Exception {
        List<String> shown = new ArrayList<>();
        TillVFDService vfd = new TillVFDService("D0", "Display", "Evdalin", "VFD") {
            @Override protected void updateDisplay(String line1, String line2) { shown.add(line1 + "|" + line2); }
        };
        assertEquals(TLV.Tag.TILL_ACK, vfd.handleCommand(TestDevice.command(TLV.Tag.TILL_SERIAL_OPEN, "D0"), 1000).tag());
        // Two text lines followed by GS V 0, a cut, which shows both lines in one update.
        vfd.handleCommand(write("D0", EscPos.bytes("Coffee\n", "Total 3.50\n", 0x1D, 'V', 0)), 1000);
        assertEquals(List.of("Coffee|Total 3.50"), shown);

        vfd.handleCommand(write("D0", EscPos.bytes("Welcome\n", "Thank you, come back!")), 1000);
        // The second line has 21 characters and no cut follows, yet a second update comes. It
        // shows only the first 20 characters of that line.
        assertEquals("Welcome|Thank you, come back", shown.get(1));
    }

    @Test
    public void statusRequestIsAnsweredAndDrawerKickReachesTheDrawer() throws Exception {
        EnumSet<TillPrinter.PrinterStatus> status = EnumSet.noneOf(TillPrinter.PrinterStatus.class);
        List<Integer> kicks = new ArrayList<>();
        TillPrinterService service = new TillPrinterService("P0", "Printer") {
            @Override
            protected TillPrinter createTillPrinter() throws java.io.IOException {
                return new TillPrinter(384, 32, 48, "Evdalin", "Test", "1.0") {
                    @Override protected EnumSet<PrinterStatus> getPrinterStatus() { return status; }
                    @Override protected void addReceiptLine(Line line) {}
                    @Override protected void printReceipt(CutMode cutMode, int height) {}
                    @Override protected void openCashDrawer(int pin, int onTimeMs) { kicks.add(pin); kicks.add(onTimeMs); }
                };
            }
        };
        service.handleCommand(TestDevice.command(TLV.Tag.TILL_SERIAL_OPEN, "P0"), 1000);
        TLV read = TestDevice.command(TLV.Tag.TILL_SERIAL_READ, "P0", new TLV(TLV.Tag.TILL_SERIAL_LENGTH, 1),
                new TLV(TLV.Tag.TILL_SERIAL_TIMEOUT, 1000));

        // DLE EOT 4 asks for a status byte, which the service keeps for the next one-byte read.
        service.handleCommand(write("P0", EscPos.bytes(0x10, 0x04, 4)), 1000);
        assertArrayEquals(new byte[] { 0x12 }, service.handleCommand(read, 1000).getBin(TLV.Tag.TILL_SERIAL_DATA, null));
        status.add(TillPrinter.PrinterStatus.OUT_OF_PAPER);
        service.handleCommand(write("P0", EscPos.bytes(0x10, 0x04, 4)), 1000);
        // With OUT_OF_PAPER added, the answer changes from 0x12 to 0x72. A third read, with no
        // status request before it, is answered with NACK.
        assertArrayEquals(new byte[] { 0x72 }, service.handleCommand(read, 1000).getBin(TLV.Tag.TILL_SERIAL_DATA, null));
        assertEquals(TLV.Tag.TILL_NACK, service.handleCommand(read, 1000).tag());

        service.handleCommand(write("P0", EscPos.bytes(0x1B, 'p', 0, 25, 250)), 1000);
        // ESC p with pin 0 and on-time byte 25 reaches openCashDrawer as pin 0 and 50. The
        // off-time byte 250 is not passed on.
        assertEquals(List.of(0, 50), kicks);
    }
}
