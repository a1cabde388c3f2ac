/*
 * Exposes a Solralio payment terminal at a host address as a till command handler, with an EMV
 * terminal service and, when running on the terminal device itself, a receipt printer. The
 * constructor rejects an address that does not match the device, then registers services.
 * handlePing tracks when the host was last reached. The terminal service must be opened before
 * use: open waits for the host, takes a static single-permit semaphore shared by all handlers of
 * this class, then opens the payment SDK; close releases both.
 */
package com.evdalin.till;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.evdalin.android.ActivityUtils;
import com.evdalin.android.solralio.SolralioServices;
import com.evdalin.till.api.NetAPI;
import com.evdalin.till.api.TelemetryAPI;
import com.evdalin.till.api.TillPlugin;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.Comm;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TerminalService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolralioCommandHandler extends AbstractCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(SolralioCommandHandler.class);

    // Serializes PaymentSdk access across all Solralio terminal services
    private static final int defaultGlobalLockTimeout = 30000;
    /**
     * The permit is taken in open and returned only in close, so a service that is never closed
     * leaves every other service waiting until its 30 second wait fails.
     */
    private static final Semaphore globalLock = new Semaphore(1);

    private final Context context;
    private final String address;
    private final boolean localhost;
    private final boolean integrated;

    /**
     * Epoch milliseconds of the last successful ping; starting at 0 makes the handler read as
     * unavailable until the first success.
     */
    private long lastReachable = 0;

    public SolralioCommandHandler(Context context, String name, String id, String address) throws UnknownHostException {
        super(name, id, Type.TERMINAL, "Unknown", "Unknown");
        this.context = context;
        this.address = address;
        // A loopback address means the terminal is this device; an unresolvable host throws
        // UnknownHostException from the constructor.
        localhost = InetAddress.getByName(address).isLoopbackAddress();
        integrated = SolralioTerminalService.locallyAvailable();
        if (integrated && !localhost)
            throw new IllegalArgumentException("Remote terminals not available when running on a Solralio terminal device");
        if (!integrated && localhost)
            throw new IllegalArgumentException("Not a Solralio terminal device");
        updateServices();
    }

    @Override
    protected synchronized void updateServices() {
        final Collection<Service> services = new ArrayList<>();
        // Reuses an existing T0, so repeat calls add nothing twice but the printer still gets the
        // current terminal service.
        SolralioTerminalService terminal = (SolralioTerminalService) getService("T0");
        if (terminal == null) {
            terminal = new SolralioTerminalService("T0", "EMV Terminal");
            services.add(terminal);
        }
        // The printer is added once, and only when the terminal is this device and a local printer
        // is available.
        if (getService("P0") == null && integrated && localhost && SolralioServices.SolralioPrinterService.locallyAvailable()) {
            final Typeface font = ResourcesCompat.getFont(context, R.font.azeret_mono_bold);
            services.add(new SolralioServices.SolralioPrinterService(this, context, font, terminal, "P0", "Receipt printer"));
        }
        updateServices(services, Collections.emptyList());
    }

    @Override
    public Future<List<TLV>> handlePing(ExecutorService threadPool, int timeout) {
        return threadPool.submit(() -> {
            // A failed reach keeps the old timestamp, so availability depends on the last success:
            // a last success at 1000 with now at 12001 gives 1000 + 10000 < 12001, so the handler
            // is unavailable.
            final long currentTime = NetAPI.isReachable(address, timeout) ? System.currentTimeMillis() : lastReachable;
            lastReachable = currentTime;
            isUnavailable = currentTime + 10000 < System.currentTimeMillis();
            return pingEntry();
        });
    }

    public class SolralioTerminalService extends SolralioServices.SolralioTerminalService {

        /**
         * Set only while this service holds the static permit; volatile so a change made on one
         * thread is seen by another.
         */
        private volatile boolean hasGlobalLock = false;

        public SolralioTerminalService(String name, String id) {
            super(SolralioCommandHandler.this, SolralioCommandHandler.this.context, TillPlugin.threadPool,
                    SolralioCommandHandler.this.address, name, id);
        }

        @Override
        public void open(AbstractCommandHandler commandHandler) throws IOException {
            // An unreachable host fails with a timeout before any permit is taken.
            super.open(commandHandler);
            if (!isReachable(address, 10000))
                throw new Comm.TimeoutException(String.format("Solralio terminal %s is not reachable", address));
            // Skips acquiring when the permit is already held, so reopening does not wait on its
            // own permit.
            if (!hasGlobalLock) {
                try {
                    // Waits up to defaultGlobalLockTimeout milliseconds; false on expiry leads to
                    // DEVICE_BUSY below.
                    hasGlobalLock = globalLock.tryAcquire(defaultGlobalLockTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException(e.getMessage());
                }
            }
            if (!hasGlobalLock)
                throw new CommandException(CommandError.DEVICE_BUSY, "Failed to acquire PaymentSdk lock");
            openPSDK();
        }

        @Override
        public void close() throws IOException {
            // The finally blocks close the SDK and return the permit even if super.close throws,
            // and return the permit even if closePSDK throws.
            try {
                super.close();
            } finally {
                if (hasGlobalLock) {
                    try {
                        closePSDK();
                    } finally {
                        // Clearing the flag first means a second close does not release the permit
                        // twice.
                        hasGlobalLock = false;
                        globalLock.release();
                    }
                }
            }
        }

        @Override
        protected void deviceInfoUpdated(String name, String model, String version) {
            SolralioCommandHandler.this.name = name;
            // A null model keeps the previous one; name and version are taken as given.
            SolralioCommandHandler.this.model = (model != null) ? model : SolralioCommandHandler.this.model;
            SolralioCommandHandler.this.version = version;
            logger.info("Updated device {} information: {}, {}, {}", commandHandler.id(), name, model, version);
        }

        @Override
        protected boolean verboseLogging() {
            return TelemetryAPI.verboseLogging();
        }

        @Override
        public int requestConfirmation(TerminalService.ConfirmationDialog dialog, final EnumSet<TerminalService.DialogButton> buttons, int timeoutDs, String... lines) throws IOException {
            maybeBringMainActivityToFront();
            return super.requestConfirmation(dialog, buttons, timeoutDs, lines);
        }

        @Override
        public int requestFormInput(TerminalService.FormDialog dialog, final EnumSet<TerminalService.DialogButton> buttons, int timeoutDs, int submit, TerminalService.DialogField[] fields, String... lines) throws IOException {
            maybeBringMainActivityToFront();
            return super.requestFormInput(dialog, buttons, timeoutDs, submit, fields, lines);
        }

        private void maybeBringMainActivityToFront() {
            if (integrated && localhost) {
                try {
                    // Bring the main activity to the front
                    Intent intent = new Intent(context, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top instead
                    // of starting another; a cancelled intent is only logged.
                    PendingIntent.getActivity(context, 0, intent, ActivityUtils.mutablePendingIntent).send();
                } catch (PendingIntent.CanceledException e) {
                    logger.error("Failed to bring app to front", e);
                }
            }
        }

        /**
         * Polls once a second until a probe succeeds or the deadline passes; each probe runs on
         * the shared pool for up to 5 seconds without being awaited, and compareAndSet keeps true
         * once any probe succeeds. With a timeout of 10000, up to about ten probes start, and one
         * that finishes after the deadline is not counted.
         */
        private boolean isReachable(final String address, final int timeout) throws InterruptedIOException {
            final long maxTime = System.currentTimeMillis() + timeout;
            final AtomicBoolean isReachable = new AtomicBoolean(false);
            try {
                while (maxTime > System.currentTimeMillis() && !isReachable.get()) {
                    TillPlugin.threadPool.submit(() -> isReachable.compareAndSet(false, NetAPI.isReachable(address, 5000)));
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.getMessage());
            }
            return isReachable.get();
        }
    }
}
