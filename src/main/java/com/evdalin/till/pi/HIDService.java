/*
 * Base for human-input services: reportHIDEvents and reportHIDError turn input into
 * TILL_HID_EVENTS commands, led by the service id, and pass them to the command handler the
 * service was opened with. The TILL_HID_ACTIVATED property is mapped onto the subclass's start,
 * stop and isStarted. Reports made before open or after close are dropped.
 */
package com.evdalin.till.pi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class HIDService extends AbstractCommandHandler.Service {
    protected volatile AbstractCommandHandler commandHandler;

    protected HIDService(String id, String name, EnumSet<AbstractCommandHandler.Service.Hint> hints) {
        super(id, name, AbstractCommandHandler.Service.Type.HID, hints);
    }

    @Override
    public void open(AbstractCommandHandler commandHandler) throws IOException {
        super.open(commandHandler);
        this.commandHandler = commandHandler;
    }

    @Override
    public void close() throws IOException {
        // Clears the handler even when stop throws, so later reports are dropped instead of sent.
        try {
            stop();
        } finally {
            commandHandler = null;
        }
    }

    protected abstract void start() throws IOException;

    protected abstract void stop() throws IOException;

    protected abstract boolean isStarted();

    public void reportHIDEvents(HIDEvent[] events) throws IOException {
        // Copied once so a concurrent close cannot null the volatile field between the check and
        // the call.
        AbstractCommandHandler commandHandler = this.commandHandler;
        List<TLV> params = new ArrayList<>(events.length + 1);
        params.add(new TLV(TLV.Tag.TILL_SERVICE_ID, id));
        for (HIDEvent e : events) {
            params.add(e.toTLV());
        }
        if (commandHandler != null)
            commandHandler.executeCommand(new TLV(TLV.Tag.TILL_HID_EVENTS, params), 0);
    }

    public void reportHIDError(String errorMessage) throws IOException {
        AbstractCommandHandler commandHandler = this.commandHandler;
        if (commandHandler != null)
            commandHandler.executeCommand(new TLV(TLV.Tag.TILL_HID_EVENTS,
                    new TLV(TLV.Tag.TILL_SERVICE_ID, id),
                    new TLV(TLV.Tag.TILL_ERROR_MESSAGE, errorMessage)), 0);
    }

    @Override
    protected TLV setProp(TLV prop) throws IOException {
        if (prop.tag() == TLV.Tag.TILL_HID_ACTIVATED) {
            // Replies with the real state after the change, so a start that leaves the service
            // stopped reads back 0.
            return new TLV(prop.tag(),
                    setActivated(prop.numValue() != 0) ? 1L : 0L);
        }
        return super.setProp(prop);
    }

    @Override
    protected TLV getProp(TLV.Tag tag) throws IOException {
        if (tag == TLV.Tag.TILL_HID_ACTIVATED) {
            return new TLV(tag, isStarted() ? 1L : 0L);
        }
        return super.getProp(tag);
    }

    private boolean setActivated(boolean activate) throws IOException {
        // Starts or stops only on a real change, so repeated requests for the same state do
        // nothing.
        if (activate && !isStarted()) {
            start();
        } else if (!activate && isStarted()) {
            stop();
        }
        return isStarted();
    }

    public static class HIDEvent {
        public short type, code;
        public int value;

        public HIDEvent(int typeAndCode, int value) {
            // The upper 16 bits are the type and the lower 16 the code: 0x00010023 gives type 1,
            // code 0x23.
            this((short) (typeAndCode >>> 16), (short) (typeAndCode & 0xffff), value);
        }

        public HIDEvent(short type, short code, int value) {
            this.type = type;
            this.code = code;
            this.value = value;
        }

        private TLV toTLV() {
            return new TLV(TLV.Tag.TILL_HID_EVENT,
                            new TLV(TLV.Tag.TILL_HID_TYPE, type & 0xffff),
                            new TLV(TLV.Tag.TILL_HID_CODE, code & 0xffff),
                            new TLV(TLV.Tag.TILL_HID_VALUE, value));
        }

    }

}
