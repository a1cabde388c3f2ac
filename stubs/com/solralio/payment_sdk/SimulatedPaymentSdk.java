/*
 * Stand-in for the Solralio payment SDK's engine (native code in the real SDK, which no registry
 * serves). It talks to the SimulatedTerminal and reports to its listeners on a thread of its own,
 * as the real engine does.
 */
package com.solralio.payment_sdk;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class SimulatedPaymentSdk extends PaymentSdkInterface {
    private final List<CommerceListener2> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "psdk-events");
        t.setDaemon(true);
        return t;
    });
    private final TransactionManager transactionManager = new TransactionManager(this);
    private volatile String address;

    /** Hands an event to every listener, on the event thread. */
    void post(Consumer<CommerceListener2> event) {
        events.execute(() -> listeners.forEach(event));
    }

    /** Runs once the events posted so far have been handed out. */
    void afterEvents(Runnable task) {
        events.execute(task);
    }

    List<CommerceListener2> listeners() {
        return listeners;
    }

    String address() {
        return address;
    }

    @Override
    public void initialize(CommerceListener2 listener) {
        initializeFromValues(listener, new HashMap<>());
    }

    @Override
    public void initializeFromFile(CommerceListener2 listener, String iniFileName) {
        initializeFromValues(listener, new HashMap<>());
    }

    @Override
    public void initializeFromValues(CommerceListener2 listener, HashMap<String, String> values) {
        addListener(listener);
        address = values.getOrDefault("DEVICE_ADDRESS_KEY", "127.0.0.1");
        transactionManager.reset();
        post(l -> l.handleStatus(new Status("STATUS_INITIALIZED", 0, "Connected to " + address)));
    }

    @Override
    public void initializeWithConnection(CommerceListener2 listener, HashMap<String, String> values, ConnectionInterface connection) {
        initializeFromValues(listener, values);
    }

    @Override
    public void displayConfiguration(CommerceListener2 listener) {
        post(l -> l.handleStatus(new Status("DISPLAY_CONFIGURATION", 0, "Terminal " + address)));
    }

    @Override
    public void tearDown() {
        transactionManager.reset();
        post(l -> l.handleStatus(new Status("STATUS_TEARDOWN", 0, "Disconnected")));
        events.execute(listeners::clear);
        address = null;
    }

    @Override
    public void addListener(CommerceListener2 listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(CommerceListener2 listener) {
        listeners.remove(listener);
    }

    /** Null until the engine is connected to a terminal. */
    @Override
    public PsdkDeviceInformation getDeviceInformation() {
        String a = address;
        return a != null ? SimulatedTerminal.deviceInformation(a) : null;
    }

    @Override
    public AccessibilityManager getAccessibilityManager() {
        return null;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    @Override
    public void UseDevice(PsdkDeviceInformation device, boolean tearDownExisting) {
        if (tearDownExisting)
            tearDown();
    }
}
