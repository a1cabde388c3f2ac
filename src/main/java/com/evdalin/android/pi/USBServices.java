/*
 * Finds the interfaces of attached USB devices through Android's UsbManager, gets the user's
 * permission to use them, and wraps each supported interface as a command-handler Service: a
 * serial port through the UsbSerial library, a printer-class interface as a raw bulk pipe, or an
 * HID-class interface as a source of decoded events. enumerateUSBServices drives discovery:
 * enumerateUSBInterfaces gives one adapter per interface, the filter and a blocking permission
 * request gate each one, and toService picks the Service type. Each Service owns one
 * USBServiceAdapter, whose connection field is the shared open state: openPort or start opens and
 * claims it, and closePort or stop closes it. Incoming data goes from a library callback or a
 * reader thread into a Pipe (serial, printer) or into parsed HID events. A scheduler separately
 * asks permission for interfaces that newly appear.
 */
package com.evdalin.android.pi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.evdalin.android.ActivityUtils;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.ChunkedOutputStream;
import com.evdalin.till.pi.HIDService;
import com.evdalin.till.pi.SerialService;
import com.evdalin.util.ByteUtils;
import com.evdalin.util.Pipe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.blom.martin.usb.ReportDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class USBServices {
  private static final Logger logger = LoggerFactory.getLogger(USBServices.class);

  // Blacklisted USB Devices that should not be opened/used (VendorID:ProductID).
  private static final Set<String> blacklistedUSBDevices =
      new HashSet<>(
          Arrays.asList(
              "3034:33106",
              "8578:28672",
              "1137:85",
              "7358:3",
              "10473:649",
              "6610:5238"));

  /** Builds a list of {@link AbstractCommandHandler.Service}s which can be created from
   *  {@link USBServiceAdapter}s reported by {@link #enumerateUSBInterfaces(Context)}
   *  that pass the given filter. Any additional Services in `reuse` are preserved if they {@link USBService#uses(USBServiceAdapter)}
   *  one available {@link USBServiceAdapter} (i.e. an already opened Service is preserved
   *  instead of being dropped and re-opened). */
  public static List<AbstractCommandHandler.Service> enumerateUSBServices(Context context,
      Function<USBServiceAdapter, Boolean> usbFilter,
      List<AbstractCommandHandler.Service> reuse) {
    // Services are returned in enumeration order; entries of reuse whose ID is never produced
    // again are left out of the result and are not closed here.
    List<AbstractCommandHandler.Service> services = new ArrayList<>();

    Map<String, AbstractCommandHandler.Service> reuseMap = new HashMap<>();
    // One counter per base ID, so interfaces that share a base ID still get distinct service IDs.
    Map<String, AtomicInteger> serviceIDCounters = new HashMap<>();

    for (AbstractCommandHandler.Service service : reuse) {
      reuseMap.put(service.id(), service);
    }

    for (USBServiceAdapter usa : enumerateUSBInterfaces(context)) {
      // The filter is applied first, so permission is requested only for wanted adapters; each
      // request may block up to 30 s, one adapter after another.
      if (usbFilter.apply(usa) && usa.requestPermission(context, 30000)) {
        String baseServiceID = usa.getBaseServiceID();

        AtomicInteger serviceIDCounter = serviceIDCounters.get(baseServiceID);

        if (serviceIDCounter == null) {
          serviceIDCounters.put(baseServiceID, serviceIDCounter = new AtomicInteger());
        }

        // Example: two identical adapters with vendor 4660, product 1, no serial number and
        // interface ID 0 both have base ID "4660:1::0" and become "4660:1::0:0" and "4660:1::0:1".
        String serviceID = baseServiceID + ":" + serviceIDCounter.getAndIncrement();

        // Removing the entry means a reused service can match at most one adapter in this pass.
        AbstractCommandHandler.Service service = reuseMap.remove(serviceID);

        // A USBService is kept only if it still wraps an equal adapter; a non-USB service with the
        // same ID is kept as is.
        if (service != null && (!(service instanceof USBService) || ((USBService) service).uses(usa))) {
          logger.info("{}: Reusing {}", usa, service);

          services.add(service);
        } else if ((service = toService(serviceID, usa)) != null) {
          logger.info("{}: Creating {}", usa, service);

          services.add(service);
        } else {
          logger.info("{}: Not available", usa);
        }
      } else {
        logger.info("{}: Ignored", usa);
      }
    }

    return services;
  }

  /** Enumerates the {@link USBServiceAdapter}s exposed by this device.
   *  @see UsbManager#getDeviceList() */
  public static List<USBServiceAdapter> enumerateUSBInterfaces(Context context) {
    List<USBServiceAdapter> usbInterfaces = new ArrayList<>();

    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    // Each interface of a device yields its own adapter; all adapters of one device share the same
    // UsbDevice.
    for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
      for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
        UsbInterface usbInterface = usbDevice.getInterface(i);

        usbInterfaces.add(new USBServiceAdapter(usbManager, usbDevice, usbInterface));
      }
    }

    return usbInterfaces;
  }

  /** Tests if given USB Device is not blacklisted */
  public static boolean isNotBlacklisted(USBServiceAdapter usa) {
    // IDs are formatted in decimal, e.g. vendor 0x1234 and product 0x0001 give "4660:1", which
    // must match the set entries exactly.
    return !blacklistedUSBDevices.contains(String.format(Locale.ROOT, "%d:%d",
        usa.usbDevice.getVendorId(), usa.usbDevice.getProductId()));
  }

  /** Tests if given USB interface is associated with a supported device */
  public static boolean isSupported(USBServiceAdapter usa) {
    // Blacklisted devices are rejected even if they would otherwise qualify.
    return isNotBlacklisted(usa) && (isSupportedSerialPort(usa.usbDevice, usa.usbInterface) ||
        // USB Printer
        usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ||
        // USB Human Interface Device
        usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID);
  }

  /** @return USB interface adapted to serial/printer/HID interface as appropriate or `null`
   *  if no supported interface is found */
  public static AbstractCommandHandler.Service toService(String serviceID, USBServiceAdapter usa) {
    try {
      // The serial test comes first, so an interface that passes it is never treated as a printer
      // or HID, whatever its class.
      if (isSupportedSerialPort(usa.usbDevice, usa.usbInterface)) {
        return new USBSerialService(serviceID, usa);
      }
      // USB Printer
      else if (usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
        return new USBPrinterService(serviceID, usa);
      } else if (usa.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
        return new USBHIDService(serviceID, usa);
      }
    } catch (IllegalArgumentException e) {
      logger.warn("Not creating Service for {}: {}", usa, e.getMessage());
    } catch (Exception e) {
      logger.error("Failed to create Service for {}: {}", usa, e.getMessage(), e);
    }

    return null;
  }

  private static String serialDeviceVendor(UsbDevice usbDevice) {
    int vendorId = usbDevice.getVendorId();
    int productId = usbDevice.getProductId();

    // The first matching check wins, in this order; a device that matches none of the checks gives
    // null and is not a serial port.
    return FTDISioIds.isDeviceSupported(vendorId, productId) ? "FTDI" :
        CP210xIds.isDeviceSupported(vendorId, productId) ? "Silicon Labs" :
        PL2303Ids.isDeviceSupported(vendorId, productId) ? "Prolific" :
        UsbSerialDevice.isCdcDevice(usbDevice) ? "Generic" : null;
  }

  private static boolean isSupportedSerialPort(UsbDevice usbDevice, UsbInterface usbInterface) {
    // For a CDC device only its CDC interface qualifies; for the other recognised chips every
    // interface of the device passes.
    return serialDeviceVendor(usbDevice) != null &&
        (!UsbSerialDevice.isCdcDevice(usbDevice) || UsbSerialDevice.isCdcInterface(usbInterface));
  }

  /** USB Interface adapted for use as a {@link AbstractCommandHandler.Service} */
  public static class USBServiceAdapter implements Closeable {
    public final UsbManager usbManager;
    public final UsbDevice usbDevice;
    public final UsbInterface usbInterface;

    /**
     * Non-null exactly while open: set by open(), reset to null by close(); isOpen() and the
     * Services read it as the shared open state.
     */
    public UsbDeviceConnection usbDeviceConnection;

    /**
     * Instances are only created by enumerateUSBInterfaces.
     */
    private USBServiceAdapter(UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface) throws SecurityException {
      this.usbManager = usbManager;
      this.usbDevice = usbDevice;
      this.usbInterface = usbInterface;
    }

    @Override
    public String toString() {
      // Includes the adapter ID and device name, so equals() treats two adapters as the same only
      // for the same device ID, interface ID, vendor, product and device name.
      return String.format(Locale.ROOT, "[USBServiceAdapter #%s %d:%d [%s]]",
          getAdapterID(),
          usbDevice.getVendorId(),
          usbDevice.getProductId(),
          usbDevice.getDeviceName());
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof USBServiceAdapter && obj.toString().equals(toString());
    }

    /** Gets a String identifier that should uniquely identify this USBServiceAdapter
     *  while connected. The ID is only guaranteed to be stable while connected. */
    public String getAdapterID() {
      // The device ID is assigned by the system per attachment, so a replugged device gets a new
      // adapter ID.
      return String.format(Locale.ROOT, "%d:%d", usbDevice.getDeviceId(), usbInterface.getId());
    }

    /** Gets a String identifier that uniquely identifies this USBServiceAdapter
     *  <b>including</b> its Device Serial Number if supported by system. */
    public String getBaseServiceID() throws SecurityException {
      // Without a serial number (before Lollipop, or when null) the field is empty, e.g.
      // "4660:1::0"; enumerateUSBServices calls this only after permission was granted.
      return String.format(Locale.ROOT, "%d:%d:%s:%d",
          usbDevice.getVendorId(), usbDevice.getProductId(),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usbDevice.getSerialNumber() != null ?
              usbDevice.getSerialNumber() : "", usbInterface.getId());
    }

    /**
     * Endpoints are returned in interface index order, which the Services rely on when they take
     * the first match.
     */
    public List<UsbEndpoint> getEndpoints() {
      List<UsbEndpoint> usbEndpoints = new ArrayList<>();

      for (int endpoint = 0, endpointCount = usbInterface.getEndpointCount();
           endpoint < endpointCount; endpoint++) {
        usbEndpoints.add(usbInterface.getEndpoint(endpoint));
      }

      return usbEndpoints;
    }

    /** Requests permission to access Service, blocking for no longer than the specified time.
     *  @return permission granted #TRUE or not #FALSE */
    public boolean requestPermission(Context context, int timeoutMillis) {
      // Check if have current permission for this Device ID
      if (usbManager.hasPermission(usbDevice)) {
        // Permission already held means no dialog and no receiver.
        return true;
      }

      // Create unique broadcast Intent filter
      String usbPermissionAction = getClass().getName() + UUID.randomUUID();

      // Create (register) a BroadCastReceiver expecting the permission result
      final SynchronousQueue<Boolean> permissionChecked = new SynchronousQueue<>();
      // A random UUID in the action keeps concurrent requests from receiving each other's results.
      final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (usbPermissionAction.equals(intent.getAction())) {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            logger.info("Received permission response to access device {}: {}", usbDevice.getDeviceId(), granted);

            // offer does not block and succeeds only while poll is waiting, so a reply that
            // arrives after the timeout is dropped; a grant without a device extra counts as
            // refused.
            permissionChecked.offer(granted && (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)) != null);
          }
        }
      };

      try {
        logger.info("Asking for permission to access device {}", usbDevice.getDeviceId());

        // The receiver is registered before the request so that the reply cannot arrive unheard.
        context.registerReceiver(permissionReceiver, new IntentFilter(usbPermissionAction));
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(
            context, 0, new Intent(usbPermissionAction), ActivityUtils.mutablePendingIntent));

        // Blocks the calling thread until the reply or the timeout; null means no reply in time.
        Boolean grantedOrNull = permissionChecked.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (grantedOrNull == null) {
          // Integer division, e.g. 30000 ms is reported as 30 seconds.
          logger.error("User did not grant permission to access device {} within {} seconds.",
              usbDevice.getDeviceId(), timeoutMillis / 1000);
          return false;
        }
        return grantedOrNull;
      } catch (InterruptedException e) {
        // Interruption is rethrown unchecked, wrapped as InterruptedIOException, so callers
        // without throws clauses still stop.
        throw new UncheckedIOException(new InterruptedIOException(e.getMessage()));
      } finally {
        // Runs on every path, including timeout and interruption.
        context.unregisterReceiver(permissionReceiver);
      }
    }

    public synchronized UsbDeviceConnection open() throws IOException {
      // A second open without close() in between is refused rather than leaking the first
      // connection.
      if (usbDeviceConnection != null) {
        throw new IOException(this + " is already open");
      }

      usbDeviceConnection = usbManager.openDevice(usbDevice);

      if (usbDeviceConnection == null) {
        throw new IOException("Unable to open connection to " + this);
      }

      return usbDeviceConnection;
    }

    public synchronized void claim(boolean force) throws IOException {
      // Claiming needs an open connection; force asks the system to detach any kernel driver bound
      // to the interface.
      if (usbDeviceConnection == null ||
              !usbDeviceConnection.claimInterface(usbInterface, force)) {
        throw new IOException("Failed to claim " + this);
      }
    }

    public synchronized boolean isOpen() {
      return usbDeviceConnection != null;
    }

    @Override
    public synchronized void close() {
      // Safe to call repeatedly; the field is cleared even if closing the connection throws.
      if (usbDeviceConnection != null) {
        try {
          usbDeviceConnection.close();
        } finally {
          usbDeviceConnection = null;
        }
      }
    }
  }

  /** Tagging interface for {@link AbstractCommandHandler.Service}s provided by a {@link USBServiceAdapter} */
  private interface USBService {
    /** Tests if this Service uses the given {@link USBServiceAdapter} */
    boolean uses(USBServiceAdapter usa);
  }

  /** USB Serial Port device implemented using the UsbSerial library */
  public static class USBSerialService extends SerialService implements USBService {
    private final USBServiceAdapter usa;

    /**
     * inputStream, outputStream and usbSerialDevice are non-null only between a successful
     * openPort and closePort.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private UsbSerialDevice usbSerialDevice;

    protected USBSerialService(String id, USBServiceAdapter usa) {
      // The description names the chip vendor found by serialDeviceVendor, e.g. "Prolific serial
      // port #5:0".
      super(id, String.format(Locale.ROOT, "%s serial port #%s", USBServices.serialDeviceVendor(usa.usbDevice), usa.getAdapterID()), null);

      this.usa = usa;
    }

    @Override
    public boolean uses(USBServiceAdapter usa) {
      return this.usa.equals(usa);
    }

    @Override
    protected synchronized void openPort(int baud, String settings, int timeoutMs) throws IOException {
      // Throws if the adapter is already open, so openPort cannot run twice without closePort.
      usa.open();

      // The driver is created on the connection just opened, for this interface's ID.
      usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(usa.usbDevice, usa.usbDeviceConnection, usa.usbInterface.getId());

      if (usbSerialDevice == null) {
        throw new IOException("Unsupported USB Serial Port " + usa);
      } else if (!usbSerialDevice.open()) {
        // Cleared so that isPortOpen stays false after a failed open.
        usbSerialDevice = null;
        throw new IOException("Failed to open USB Serial Port " + usa);
      }

      // Bytes pushed into the sink by the read callback come out of inputStream for the reader of
      // this Service.
      final Pipe.Sink sink = new Pipe.Sink();

      inputStream = new Pipe.Source(sink);
      // Writes are sent synchronously to the device one chunk at a time.
      outputStream = new ChunkedOutputStream() {
        @Override public void write(byte[] chunk) { usbSerialDevice.writeSync(chunk); }
      };

      usbSerialDevice.setBaudRate(baud);

      // Settings are given as data bits, parity and stop bits, e.g. "8N1"
      usbSerialDevice.setDataBits(Character.getNumericValue(settings.charAt(0)));
      // Example: "8N1" sets 8 data bits and 1 stop bit.
      usbSerialDevice.setStopBits(Character.getNumericValue(settings.charAt(2)));
      // Parity is the letter's index in "NOEMS": N gives 0, O 1, E 2, M 3, S 4.
      usbSerialDevice.setParity("NOEMS".indexOf(settings.charAt(1)));

      // Registered last, after the line settings, so data is read only once the port is
      // configured.
      usbSerialDevice.read(new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
          try {
            sink.write(bytes);
          } catch (IOException e) {
            logger.error("Write to {} failed: {}", usa, e.getMessage());
          }
        }

        @Override
        public void onError() {
          try {
            // A device error tears the port down so that isPortOpen reports false afterwards.
            closePort();
          } catch (Throwable t) {
            // If closePort fails we'll just have to make do...
          }
        }
      });
    }

    @Override
    public synchronized void closePort() throws IOException {
      // Try-with-resources closes the adapter, then the output, then the input stream after the
      // body, skipping null ones, so closePort also works after a failed or partial open.
      try (InputStream inputStream = this.inputStream;
           OutputStream outputStream = this.outputStream;
           USBServiceAdapter usa = this.usa) {
        // The serial driver is closed before the connection underneath it.
        Optional.ofNullable(usbSerialDevice).ifPresent(UsbSerialDevice::close);
      } finally {
        // Clearing the fields marks the port closed even if a close above threw.
        this.inputStream = null;
        this.outputStream = null;
        this.usbSerialDevice = null;
      }
    }

    @Override
    protected synchronized boolean isPortOpen() {
      // Both the adapter connection and the serial driver must exist.
      return usa.isOpen() && usbSerialDevice != null;
    }

    @Override
    protected synchronized InputStream getInputStream() {
      // Throws NullPointerException when the port is not open.
      return Objects.requireNonNull(inputStream);
    }

    @Override
    protected synchronized OutputStream getOutputStream() {
      return Objects.requireNonNull(outputStream);
    }
  }

  /** USB Printer device */
  static class USBPrinterService extends SerialService implements USBService {
    private final USBServiceAdapter usa;

    /**
     * Both endpoints are found once in the constructor and reused for every open.
     */
    private final UsbEndpoint inputEndpoint;
    private final UsbEndpoint outputEndpoint;

    private Thread eventThread; // Reader

    private InputStream inputStream;
    private OutputStream outputStream;

    protected USBPrinterService(String id, USBServiceAdapter usa) {
      super(id, String.format(Locale.ROOT, "Printer #%s", usa.getAdapterID()), EnumSet.of(AbstractCommandHandler.Service.Hint.PRINTER));

      this.usa = usa;

      List<UsbEndpoint> endpoints = usa.getEndpoints();

      // The first bulk IN and the first bulk OUT endpoint in interface order are taken; others are
      // ignored.
      inputEndpoint = endpoints.stream().filter(e -> e.getDirection() == UsbConstants.USB_DIR_IN && e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK).findFirst().orElse(null);
      outputEndpoint = endpoints.stream().filter(e -> e.getDirection() == UsbConstants.USB_DIR_OUT && e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK).findFirst().orElse(null);

      // Missing either endpoint rejects the interface, which toService logs as a warning.
      if (inputEndpoint == null || outputEndpoint == null) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Did not find expected Printer endpoints: %s/%s", inputEndpoint, outputEndpoint));
      }
    }

    @Override
    public boolean uses(USBServiceAdapter usa) {
      return this.usa.equals(usa);
    }

    @Override
    protected synchronized void openPort(int baud, String settings, int timeoutMs) throws IOException {
      // Open/claim Service device
      final UsbDeviceConnection usbDeviceConnection = usa.open();

      // Force-claims the interface so that any kernel driver bound to it is detached.
      usa.claim(true);

      final Pipe.Sink sink = new Pipe.Sink();

      inputStream = new Pipe.Source(sink);
      outputStream = new ChunkedOutputStream() {
        @Override public void write(byte[] chunk) throws IOException {
          // A write fails on a closed adapter or a negative transfer result after the 10 s
          // timeout; the port is then closed before the IOException reaches the caller.
          if (usa.usbDeviceConnection == null ||
              usa.usbDeviceConnection.bulkTransfer(outputEndpoint, chunk, chunk.length, 10000) < 0) {
            logger.error("Write to {} failed", usa); closePort();
            throw new IOException("Write to " + usa + " failed");
          }
        }
      };

      // Start event reader IO Thread
      eventThread = new Thread(() -> {
        try {
          // One maximum-size packet per transfer.
          byte[] data = new byte[inputEndpoint.getMaxPacketSize()];

          // Stops when interrupted by closePort or when eventThread has been cleared.
          while (!Thread.currentThread().isInterrupted() && eventThread != null) {
            int count;

            // A negative result well before the 100 ms timeout is a read error,
            // otherwise the transfer just timed out
            long start = System.currentTimeMillis();
            // Example: -1 after 3 ms is a read error and ends the thread; -1 after about 100 ms is
            // a timeout and the loop simply reads again.
            if ((count = usbDeviceConnection.bulkTransfer(inputEndpoint, data, data.length, 100)) < 0 &&
                System.currentTimeMillis() - start < 50) {
              throw new IOException("Read failed: " + count);
            }

            // Only received bytes go to the pipe; timeouts produce nothing.
            if (count > 0) {
              sink.write(data, 0, count);
            }
          }
        } catch (Throwable e) {
          logger.error("{} read thread failed: {}", usa, e.getMessage(), e);

          try { closePort(); } catch (Throwable t) {}
        }
      });

      eventThread.start();
    }

    @Override
    public synchronized void closePort() throws IOException {
      // Closes the adapter, the output and the input stream after stopping the reader, skipping
      // null resources.
      try (InputStream inputStream = this.inputStream;
           OutputStream outputStream = this.outputStream;
           USBServiceAdapter usa = this.usa) {
        if (eventThread != null) {
          eventThread.interrupt();
          // The reader sees the interrupt at its next loop check, once its current transfer
          // returns.
          eventThread.join();
        }
      } catch (InterruptedException e1) {
        throw new InterruptedIOException();
      } finally {
        eventThread = null;
        this.inputStream = null;
        this.outputStream = null;
      }
    }

    @Override
    protected synchronized boolean isPortOpen() {
      // Open means the adapter is connected and a reader thread exists.
      return usa.isOpen() && eventThread != null;
    }

    @Override
    protected synchronized InputStream getInputStream() {
      return Objects.requireNonNull(inputStream);
    }

    @Override
    protected synchronized OutputStream getOutputStream() {
      return Objects.requireNonNull(outputStream);
    }
  }

  /** Simple scheduler periodically looking for USB devices and permission requesting. */
  public static class USBPermissionRequestScheduler implements Closeable {
    /**
     * A single thread, so runs never overlap and adapterIDs is only touched from that thread.
     */
    private final ScheduledExecutorService executor =
        Executors.newScheduledThreadPool(1);

    private final Set<String> adapterIDs = new HashSet<>();

    public USBPermissionRequestScheduler(Context context,
                                         Function<USBServiceAdapter, Boolean> filter,
                                         int delay, int interval, int timeout) {
      // With a fixed delay, a run blocked in a permission request delays the next run rather than
      // stacking up.
      executor.scheduleWithFixedDelay(() -> {
        try {
          // Keeps the IDs seen in the previous run and rebuilds the set from the current list.
          Set<String> previousAdapterIds = new HashSet<>(adapterIDs);
          adapterIDs.clear();
          enumerateUSBInterfaces(context).forEach(usa -> {
            adapterIDs.add(usa.getAdapterID());
            // Permission is asked once per appearance: an adapter seen last run is skipped even if
            // it was refused, while a replugged device gets a new ID and is asked again.
            if (!previousAdapterIds.contains(usa.getAdapterID())
                && filter.apply(usa)) {
              usa.requestPermission(context, timeout);
            }
          });
        } catch (Throwable e) {
          logger.error("USBPermissionRequestScheduler task failed", e);

          // Any failure stops all further runs.
          close();
        }
      }, delay, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
      // shutdown lets a run already in progress finish and prevents new ones.
      executor.shutdown();
    }
  }

  /** USB HID device */
  static class USBHIDService extends HIDService implements USBService {
    private final USBServiceAdapter usa;

    private final UsbEndpoint endpoint;
    /**
     * Parsed once while probing and used for every report read later.
     */
    private final ReportDescriptor hidReport;

    private Thread eventThread; // Reader

    protected USBHIDService(String id, USBServiceAdapter usa) {
      super(id, String.format(Locale.ROOT, "HID device #%s", usa.getAdapterID()), EnumSet.noneOf(AbstractCommandHandler.Service.Hint.class));

      this.usa = usa;

      // The first interrupt IN endpoint is used for reading reports; without one the interface is
      // rejected.
      this.endpoint = usa.getEndpoints().stream().filter(e -> e.getDirection() == UsbConstants.USB_DIR_IN && e.getType() == UsbConstants.USB_ENDPOINT_XFER_INT).findFirst().orElseThrow(() -> new IllegalArgumentException("Did not find expected HID endpoint"));

      // The adapter is closed again after probing, so start() can open it anew.
      try (USBServiceAdapter usa_ = usa) {
        final UsbDeviceConnection usbDeviceConnection = usa.open();

        usa.claim(true);

        // Decode Report Descriptor
        byte[] buffer = new byte[4096];

        // GET_DESCRIPTOR (0x06) for the HID Report descriptor (0x22), standard request to interface, device-to-host (0x81)
        int count = usbDeviceConnection.controlTransfer(0x81, 0x06, 0x22 << 8, usa.usbInterface.getId(), buffer, buffer.length, 5000);

        ReportDescriptor report = null;

        try {
          // Only the bytes actually returned are parsed.
          report = new ReportDescriptor(Arrays.copyOf(buffer, count));
        } catch (Exception e) {
          logger.error("Failed to parse HID Report Descriptor {} from {}", ByteUtils.binToHex(Arrays.copyOf(buffer, count)), usa, e);
        }

        if (report == null) {
          throw new IllegalArgumentException("No valid HID Report Descriptor");
        }

        this.hidReport = report;

        for (int usage : hidReport.usageSet(ReportDescriptor.Control.Type.INPUT)) {
          // The top 16 bits are the usage page, e.g. usage 0x008C0002 has page 0x8C and adds
          // SCANNER.
          switch (usage >>> 16) {
            case 0x8C: /* Bar Code Scanner page */       hint.add(AbstractCommandHandler.Service.Hint.SCANNER); break;
            case 0x8D: /* Scale page */                  hint.add(AbstractCommandHandler.Service.Hint.SCALE); break;
            case 0x8E: /* Magnetic Stripe Reader page */ hint.add(AbstractCommandHandler.Service.Hint.MSR); break;
            default: logger.info(String.format("Unknown HID usage %08x from %s", usage, usa));
          }
        }
      } catch (Exception e) {
        // Any probe failure, including the descriptor errors above, becomes
        // IllegalArgumentException, which toService logs as a warning.
        throw new IllegalArgumentException("Failed to probe HID device: " + e.getMessage(), e);
      }

      // A device with no scanner, scale or MSR input usage is not offered as a Service.
      if (hint.isEmpty()) {
        throw new IllegalArgumentException("No supported usages found");
      }
    }

    @Override
    public boolean uses(USBServiceAdapter usa) {
      return this.usa.equals(usa);
    }

    @Override
    protected void start() throws IOException {
      // Open/claim Service device
      final UsbDeviceConnection usbDeviceConnection = usa.open();

      // Force-claims the interface, detaching any kernel driver, before the reader starts.
      usa.claim(true);

      // Start event reader IO Thread
      eventThread = new Thread(() -> {
        try {
          byte[] data = new byte[endpoint.getMaxPacketSize()];

          while (!Thread.currentThread().isInterrupted() && eventThread != null) {
            int count;

            // A negative result well before the 100 ms timeout is a read error,
            // otherwise the transfer just timed out
            long start = System.currentTimeMillis();
            // Same timing rule as the printer reader: negative within 50 ms is an error, otherwise
            // a 100 ms timeout.
            if ((count = usbDeviceConnection.bulkTransfer(endpoint, data, data.length, 100)) < 0 &&
                System.currentTimeMillis() - start < 50) {
              throw new IOException("Read failed: " + count);
            }

            if (count > 0) {
              // The first byte is taken as the report ID and the rest as the report payload.
              reportHIDEvents(parseHIDMessage(data[0] & 0xff, Arrays.copyOfRange(data, 1, count)));
            }
          }
        } catch (Throwable e) {
          logger.error("{} read thread failed: {}", usa, e.getMessage(), e);

          // The error is passed on to listeners before the device is stopped.
          try { reportHIDError(e.getMessage()); } catch (Throwable t) {}
          try { stop(); } catch (Throwable t) {}
        }
      });

      eventThread.start();
    }

    @Override
    protected synchronized void stop() throws IOException {
      // Closes the adapter after the reader has been interrupted and joined, also when eventThread
      // is null.
      try (USBServiceAdapter usa = this.usa) {
        if (eventThread != null) {
          eventThread.interrupt();
          eventThread.join();
        }
      } catch (InterruptedException e1) {
        throw new InterruptedIOException();
      } finally {
        eventThread = null;
      }
    }

    @Override
    protected synchronized boolean isStarted() {
      // Started means the adapter is connected and a reader thread exists.
      return usa.isOpen() && eventThread != null;
    }

    /**
     * Walks the INPUT controls of the given report with an evaluator and collects one event per
     * usable field; returns whatever was collected, possibly empty.
     */
    private HIDService.HIDEvent[] parseHIDMessage(int reportID, byte[] data) {
      final List<HIDService.HIDEvent> events = new ArrayList<>();

      try {
        hidReport.evaluate(reportID, ReportDescriptor.Control.Type.INPUT, new ReportDescriptor.Evaluator() {
          // Usage pages from 0xFF00 and up are vendor defined and skipped
          @Override public void variable(ReportDescriptor.Control control, int[] usages, int offset) {
            // A variable field yields its first usage with the signed value at its bit offset.
            if ((usages[0] >>> 16) < 0xFF00) {
              events.add(new HIDService.HIDEvent(usages[0], ReportDescriptor.peek(data, offset, control.reportSize, true)));
            }
          }
          @Override public void constant(ReportDescriptor.Control control, int offset) { /* ignore */ }
          @Override public void array(ReportDescriptor.Control control, int minUsage, int maxUsage, int offset) {
            // An array field holds a usage index: e.g. logicalMinimum 1, minUsage 0x00090001 and
            // raw 3 give usage 0x00090003, reported with value 1.
            int value = ReportDescriptor.peek(data, offset, control.reportSize, false) + minUsage - control.logicalMinimum;
            // Indices outside the usage range, including empty slots, produce no event.
            if (value >= minUsage && value <= maxUsage && (value >>> 16) < 0xFF00) {
              events.add(new HIDService.HIDEvent(value, 1));
            }
          }
          // Returning true visits every collection and control.
          @Override public boolean collection(ReportDescriptor.Collection collection) { return true; }
          @Override public boolean control(ReportDescriptor.Control control) { return true; }
        });
      } catch (NoSuchElementException e) {
        // This case is logged without a stack trace; any other decoding failure below is logged
        // with one.
        logger.error("Failed to decode raw HID report {} data: {} [{}]", reportID, e.getMessage(), ByteUtils.binToHex(data));
      } catch (Exception e) {
        logger.error("Failed to decode raw HID report {} data: {} [{}]", reportID, e.getMessage(), ByteUtils.binToHex(data), e);
      }

      return events.toArray(new HIDService.HIDEvent[events.size()]);
    }
  }
}
