/*
 * Presents a TillPrinter as a serial port, so printer-style output can go through the
 * SerialService interface. Opening the port asks the subclass factory for a new printer. Writes go
 * straight to that printer, which is itself the output stream, and reads come from the printer's
 * input stream. The port counts as open exactly while a printer is held, and every port method
 * synchronizes on the service.
 */
package com.evdalin.till.pi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public abstract class TillPrinterService extends SerialService {

    private TillPrinter tillPrinter;

    protected TillPrinterService(String name, String feedback) {
        super(name, feedback, EnumSet.of(AbstractCommandHandler.Service.Hint.PRINTER));
    }

    @Override
    public synchronized void openPort(int baudRate, String mode, int timeoutMs) throws IOException {
        // The baud rate, mode and timeout are ignored; opening only builds a fresh
        // TillPrinter.
        tillPrinter = createTillPrinter();
    }

    @Override
    public synchronized boolean isPortOpen(){
        return tillPrinter != null;
    }

    @Override
    public synchronized void closePort() throws IOException {
        if(tillPrinter != null) {
            try {
                tillPrinter.close();
            } finally {
                // Clearing the field in finally marks the port closed even if closing the printer
                // throws.
                tillPrinter = null;
            }
        }
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        return tillPrinter.getInputStream();
    }
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        return tillPrinter;
    }

    /**
     * Called on every openPort, so each open gets a new printer instance.
     */
    protected abstract TillPrinter createTillPrinter() throws IOException;
}
