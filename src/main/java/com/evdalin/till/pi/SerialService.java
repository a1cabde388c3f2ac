/*
 * Base for serial-port services that answer TILL_SERIAL_OPEN, READ, WRITE and CLOSE commands,
 * using port operations that subclasses provide; other tags go to the superclass. The port must be
 * opened before a read or write, or the command fails with IOException. Closing the service closes
 * the port.
 */
package com.evdalin.till.pi;

import com.evdalin.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SerialService extends AbstractCommandHandler.Service {
    private static final Logger logger = LoggerFactory.getLogger(SerialService.class);

    protected SerialService(String id, String name, EnumSet<AbstractCommandHandler.Service.Hint> hints) {
        super(id, name, AbstractCommandHandler.Service.Type.SERIAL, hints);
    }

    @Override
    public void close() throws IOException {
        closePort();
    }

    @Override
    public TLV handleCommand(TLV serialRequest, int timeoutMs) throws IOException {
        logger.debug("handleCommand {}", serialRequest);
        switch (serialRequest.tag()) {
        // Listing default first has no effect on matching; it only catches tags not handled below.
        default:
            return super.handleCommand(serialRequest, timeoutMs);
        case TILL_SERIAL_OPEN:
            // Rate defaults to 9600; framing is always 8N1.
            long rate = serialRequest.getNum(TLV.Tag.TILL_SERIAL_RATE, 9600);
            try {
                // Any open port is closed first so reopening acts as a reset; a failed close is
                // only logged, and a port still open after it refuses the new open.
                closePort();
            } catch (Exception e) {
                logger.warn("Failed to close already open service {}: {}", id, e.getMessage(), e);
            }
            if (isPortOpen()) {
                throw new IOException("Serial port " + id + " already open");
            }
            openPort((int)rate, "8N1", timeoutMs);
            return new TLV(TLV.Tag.TILL_ACK);
        case TILL_SERIAL_READ:
            // Defaults: unlimited wait, 1 byte, and an empty stop sequence.
            long timeout = serialRequest.getNum(TLV.Tag.TILL_SERIAL_TIMEOUT, Long.MAX_VALUE);
            long length = serialRequest.getNum(TLV.Tag.TILL_SERIAL_LENGTH, 1);
            byte[] stop = serialRequest.getBin(TLV.Tag.TILL_SERIAL_STOP, new byte[0]);
            if (!isPortOpen()) {
                throw new IOException("Serial port " + id + " not open");
            }
            ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
            // copyStream's result picks the reply; on false, the bytes already read are still
            // returned in the NACK along with the timeout used.
            if (IOUtils.copyStream(getInputStream(), dataBuffer, timeout, length, stop)) {
                return new TLV(TLV.Tag.TILL_ACK, new TLV(TLV.Tag.TILL_SERIAL_DATA, dataBuffer.toByteArray()));
            } else {
                return new TLV(TLV.Tag.TILL_NACK, new TLV(TLV.Tag.TILL_SERIAL_DATA, dataBuffer.toByteArray()),
                        new TLV(TLV.Tag.TILL_SERIAL_TIMEOUT, timeout),
                        new TLV(TLV.Tag.TILL_ERROR_MESSAGE, "Read timeout"));
            }
        case TILL_SERIAL_WRITE:
            byte[] data = serialRequest.getBin(TLV.Tag.TILL_SERIAL_DATA, new byte[0]);
            if (!isPortOpen())
                throw new IOException("Serial port " + id + " not open");
            getOutputStream().write(data);
            // Flushed so the data reaches the port before the ACK is sent.
            getOutputStream().flush();
            return new TLV(TLV.Tag.TILL_ACK);
        case TILL_SERIAL_CLOSE:
            closePort();
            return new TLV(TLV.Tag.TILL_ACK);
        }
    }

    public abstract void closePort() throws IOException;

    protected abstract boolean isPortOpen();

    protected abstract void openPort(int rate, String params, int timeoutMs) throws IOException;

    protected abstract InputStream getInputStream() throws IOException;

    protected abstract OutputStream getOutputStream() throws IOException;

}
