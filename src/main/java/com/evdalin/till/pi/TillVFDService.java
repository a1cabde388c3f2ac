/*
 * Drives a two-line display through the printer pipeline. The TillPrinter built here records the
 * text that falls on each of the two rows. On printReceipt it passes both rows to updateDisplay,
 * which concrete subclasses implement. Status is always reported as empty, and cash-drawer
 * requests do nothing.
 */
package com.evdalin.till.pi;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;

public abstract class TillVFDService extends TillPrinterService {

    private final String maker, model;
    private final int displayWidth = 20;

    public TillVFDService(String name, String feedback, String maker, String model) {
       super(name, feedback);
       // Replaces the PRINTER hint passed up by the superclass constructor, so the service
       // advertises VFD.
       hint = EnumSet.of(AbstractCommandHandler.Service.Hint.VFD);
        this.maker = maker;
        this.model = model;
    }

    @Override
    protected TillPrinter createTillPrinter() throws IOException {
        return new TillPrinter( 240, 32, 196,
                maker,
                String.format(Locale.ROOT, "%s/%d",model, displayWidth),
                "1.0.0"
        ){
            private String line1 = "", line2 = "";

            @Override
            protected EnumSet<PrinterStatus> getPrinterStatus() {
                return EnumSet.noneOf(PrinterStatus.class);
            }

            @Override
            protected void ESCPOS_Char(ESCPOSPrinter.State state, int value) throws IOException {
                super.ESCPOS_Char(state, value);
                // Once a character leaves the cursor at or past the line width while on the second
                // row, a cut is issued automatically.
                if (getX() >= defaultLineWidth && getY() >= defaultLineSpacing) {
                    ESCPOS_CutPaper( state, false, 0);
                }
            }

            @Override
            protected void addReceiptLine(final Line line) {
                for (LineObject object : line.objects) {
                    if(object instanceof Text) {
                        // Text positioned above defaultLineSpacing becomes line1 and all other
                        // text becomes line2, so later text on the same row replaces earlier text.
                        // Objects that are not Text are ignored.
                        if(object.y < defaultLineSpacing) line1 = ((Text)object).text; else line2 = ((Text)object).text;
                    }
                }
            }

            @Override
            protected void printReceipt(final CutMode cutMode, final int height) throws IOException {
                // Printing just pushes the two stored lines to the display; the cut mode and height
                // are ignored.
                TillVFDService.this.updateDisplay(line1, line2);
            }

            @Override
            protected void openCashDrawer(final int pin, final int onTimeMs) {
            }
        };
    }

    protected abstract void updateDisplay(String line1, String line2) throws IOException;
}
