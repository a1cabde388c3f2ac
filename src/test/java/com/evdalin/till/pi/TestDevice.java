/*
 * A fake device for the tests. On each service update it registers an echo serial port and a HID
 * scanner unless a service with the same ID is already present. It also builds service commands
 * and sets up a virtual network link.
 */
package com.evdalin.till.pi;

import com.evdalin.util.Pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/** A device for the tests: serial port S0 echoes what is written to it; H0 is a HID scanner. */
class TestDevice extends AbstractCommandHandler {

    final Echo serial = new Echo();
    final Scanner scanner = new Scanner();

    TestDevice(String id) {
        super(id, "Test device", Type.PRINTER, "T1", "1.0");
    }

    @Override
    protected synchronized void updateServices() {
        // Only services not yet registered under their ID are added, so repeated updates never
        // register S0 or H0 twice; nothing is ever removed.
        ArrayList<Service> added = new ArrayList<>();
        for (Service s : Arrays.asList(serial, scanner))
            if (getService(s.id()) == null)
                added.add(s);
        updateServices(added, new ArrayList<>());
    }

    static class Echo extends SerialService {
        private Pipe.Sink sink;
        private InputStream in;

        Echo() {
            super("S0", "Echo port", EnumSet.of(Service.Hint.PRINTER));
        }

        @Override public synchronized void closePort() { sink = null; in = null; }
        @Override protected synchronized boolean isPortOpen() { return sink != null; }
        @Override protected synchronized void openPort(int rate, String params, int timeoutMs) {
            // The source reads what the sink receives, so each write to the port can be read back
            // from its input. Rate, parameters and timeout are ignored.
            sink = new Pipe.Sink();
            in = new Pipe.Source(sink);
        }
        @Override protected synchronized InputStream getInputStream() { return in; }
        @Override protected synchronized OutputStream getOutputStream() { return sink; }
    }

    static class Scanner extends HIDService {
        /**
         * The flag is read and written without a lock, so volatile makes a change visible to other
         * threads.
         */
        volatile boolean started;

        Scanner() {
            super("H0", "Scanner", EnumSet.of(Service.Hint.SCANNER));
        }

        @Override protected void start() { started = true; }
        @Override protected void stop() { started = false; }
        @Override protected boolean isStarted() { return started; }
    }

    static TLV command(TLV.Tag tag, String serviceId, TLV... params) {
        ArrayList<TLV> list = new ArrayList<>();
        // The service ID always comes first, followed by the parameters in the order given.
        list.add(new TLV(TLV.Tag.TILL_SERVICE_ID, serviceId));
        list.addAll(Arrays.asList(params));
        return new TLV(tag, list);
    }

    /** Makes a LAN in the test's network namespace, so that broadcasts have somewhere to go. */
    static void lan() throws IOException, InterruptedException {
        // If v0 already exists the link counts as set up, and nothing is run again.
        if (new ProcessBuilder("ip", "link", "show", "v0").start().waitFor() == 0)
            return;
        // Creates a veth pair, gives v0 an address with a broadcast, and brings both ends up. The
        // first command that fails stops the set-up with an IOException.
        for (String cmd : new String[] { "ip link add v0 type veth peer name v1", "ip addr add 10.77.0.1/24 brd + dev v0",
                "ip link set v0 up", "ip link set v1 up" })
            if (new ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor() != 0)
                throw new IOException("Failed: " + cmd);
    }
}
