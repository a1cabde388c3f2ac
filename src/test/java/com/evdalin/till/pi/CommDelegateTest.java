/*
 * Runs CommDelegate against an in-process TestDevice instead of a network link, using the same
 * sendMessage, pollRequest and sendResponse calls a remote device would get. The single test
 * follows the order the delegate needs. A message before connect is refused, and property commands
 * reach the device's HID scanner service. Unknown properties and services come back as NACKs.
 * Events and device-initiated requests are queued for polling, and disconnect stops the scanner. A
 * device whose open throws shows a CommandException turning into a ConnectFailedException with an
 * error code.
 */
package com.evdalin.till.pi;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CommDelegateTest {

    @Test
    public void virtualDeviceServesItsServicesAndQueuesWhatTheySend() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        CommServer server = new CommServer(pool, "ecr-1");
        TestDevice device = new TestDevice("dev-1");
        CommDelegate comm = new CommDelegate(pool, server).addVirtualDevice(null, device);

        // A registered virtual device is not yet a known client, so a message sent before connect
        // is refused.
        assertThrows(Comm.UnknownClientException.class, () -> comm.sendMessage("dev-1", new TLV(TLV.Tag.TILL_ENUM_SERVICES), 1000));
        // For a virtual device connect returns the device ID itself as the cookie, so later calls
        // address "dev-1".
        assertEquals("dev-1", comm.connect("dev-1", false, "dev-1", null));

        TLV services = comm.sendMessage("dev-1", new TLV(TLV.Tag.TILL_ENUM_SERVICES), 1000);
        // The reply is read as a list, and its second entry is expected to be the scanner service
        // H0.
        TLV h0 = services.listValue().get(1);
        assertEquals("H0", h0.getString(TLV.Tag.TILL_SERVICE_ID, null));
        assertEquals("hid", h0.getString(TLV.Tag.TILL_SERVICE_TYPE, null));
        assertEquals("scanner", h0.getString(TLV.Tag.TILL_SERVICE_HINT, null));

        TLV set = comm.sendMessage("dev-1", TestDevice.command(TLV.Tag.TILL_PROP_SET, "H0", new TLV(TLV.Tag.TILL_HID_ACTIVATED, 1)), 1000);
        assertEquals(1, set.getNum(TLV.Tag.TILL_HID_ACTIVATED, -1));
        assertTrue(device.scanner.started);
        // The get sends 0 but must report 1, the value the set stored, so the value in a get is
        // not applied.
        TLV get = comm.sendMessage("dev-1", TestDevice.command(TLV.Tag.TILL_PROP_GET, "H0", new TLV(TLV.Tag.TILL_HID_ACTIVATED, 0)), 1000);
        assertEquals(1, get.getNum(TLV.Tag.TILL_HID_ACTIVATED, -1));

        // A property the HID service does not handle gives a NACK with code general-error rather
        // than an exception. A serial command to service X9, which the device does not offer, is
        // likewise a NACK.
        TLV unknown = comm.sendMessage("dev-1", TestDevice.command(TLV.Tag.TILL_PROP_SET, "H0", new TLV(TLV.Tag.TILL_TERM_ACTIVATED, 1)), 1000);
        assertEquals(TLV.Tag.TILL_NACK, unknown.tag());
        assertEquals("general-error", unknown.getString(TLV.Tag.TILL_ERROR_CODE, null));
        assertEquals(TLV.Tag.TILL_NACK, comm.sendMessage("dev-1", TestDevice.command(TLV.Tag.TILL_SERIAL_OPEN, "X9"), 1000).tag());

        // A scanner event is queued as an async request for pollRequest. The event sent as
        // 0x00010002 must arrive with TILL_HID_CODE 2. The queue is then empty, so the second poll
        // returns null after 100 ms.
        device.scanner.reportHIDEvents(new HIDService.HIDEvent[] { new HIDService.HIDEvent(0x00010002, 1) });
        Comm.AsyncRequest<TLV> event = comm.pollRequest("dev-1", 1000);
        assertEquals(TLV.Tag.TILL_HID_EVENTS, event.message.tag());
        assertEquals(2, event.message.get(TLV.Tag.TILL_HID_EVENT).getNum(TLV.Tag.TILL_HID_CODE, 0));
        assertNull(comm.pollRequest("dev-1", 100));

        // executeCommand blocks until the ECR side answers, so it runs on the pool while the test
        // polls the print request and answers it. The device gets that NACK, with its message, as
        // its reply.
        Future<TLV> reply = pool.submit(() -> device.executeCommand(new TLV(TLV.Tag.TILL_PRINT, new TLV(TLV.Tag.TILL_PRINT_DATA, "x")), 5000));
        Comm.AsyncRequest<TLV> print = comm.pollRequest("dev-1", 1000);
        comm.sendResponse("dev-1", print.id, new TLV(TLV.Tag.TILL_NACK, new TLV(TLV.Tag.TILL_ERROR_MESSAGE, "paper")));
        assertEquals("paper", reply.get().getString(TLV.Tag.TILL_ERROR_MESSAGE, null));

        comm.disconnect("dev-1");
        assertFalse(device.scanner.started);

        AbstractCommandHandler busy = new TestDevice("dev-2") {
            @Override
            public void open(String remote, boolean secure, CommandExecutor executor) throws IOException {
                throw new CommandException(CommandError.DEVICE_BUSY, "In use");
            }
        };
        comm.addVirtualDevice(null, busy);
        // The device's DEVICE_BUSY error reaches the caller as the exception's response, with
        // error code device-busy.
        Comm.ConnectFailedException refused = assertThrows(Comm.ConnectFailedException.class, () -> comm.connect("dev-2", false, "dev-2", null));
        assertEquals("device-busy", refused.response.getString(TLV.Tag.TILL_ERROR_CODE, null));
        server.close();
        pool.shutdownNow();
    }
}
