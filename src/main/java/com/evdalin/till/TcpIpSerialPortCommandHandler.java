/*
 * Exposes a network host and port as a serial-style device service for the command handler
 * framework. updateServices creates a single TcpIpSerialService named by the device id when none
 * exists yet. That service opens a plain TCP socket and hands out its streams as the port's input
 * and output. handlePing checks reachability on the given thread pool and marks the device
 * unavailable after ten seconds without a successful check.
 */
package com.evdalin.till;

import android.content.Context;

import com.evdalin.till.api.NetAPI;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.SerialService;
import com.evdalin.till.pi.TLV;
import com.evdalin.util.CodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpIpSerialPortCommandHandler extends AbstractCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(TcpIpSerialPortCommandHandler.class);

    /**
     * Time in milliseconds of the last successful reachability check; 0 until the first success.
     */
    private long lastReachable = 0;

    private String deviceName;
    private String hint;
    private String deviceId;
    private String host;
    private int port;

    /**
     * Speed and format settings have no effect here; the port is just a TCP connection to host and
     * port.
     */
    private class TcpIpSerialService extends SerialService {

        private Socket socket;
        private InputStream is;
        private OutputStream os;
        private String host;
        private int port;

        protected TcpIpSerialService(String deviceId, String host, int port, String deviceName, String hint) {
            // The hint, upper-cased, must name a Service.Hint constant, or valueOf throws
            // IllegalArgumentException; for example, a hint of "abc" looks up ABC.
            super(deviceId, deviceName, EnumSet.of(Service.Hint.valueOf(hint.toUpperCase(Locale.ENGLISH))));
            this.host = host;
            this.port = port;
        }

        @Override
        public synchronized void openPort(int speedHz, String format, int timeoutMillis) throws IOException {
            // Opening an open port fails instead of leaking the earlier socket.
            if (socket != null) {
                throw new IOException("Port is already opened");
            }
            socket = new Socket();
            // A negative timeout is clamped to 0, which Socket.connect treats as no time limit.
            if (timeoutMillis < 0) timeoutMillis = 0;
            try {
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            } catch (IOException e) {
                // A port that failed to connect is left closed.
                socket.close();
                socket = null;
                throw e;
            }
            is = socket.getInputStream();
            os = socket.getOutputStream();
        }

        @Override
        public synchronized boolean isPortOpen() {
            return socket != null;
        }

        @Override
        public synchronized void closePort() throws IOException {
            try {
                if (socket != null) {
                    socket.close();
                }
            } finally {
                // Clearing happens in finally, so the port reads as closed even if close throws.
                socket = null;
                is = null;
                os = null;
            }
        }

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            return is;
        }

        @Override
        public synchronized OutputStream getOutputStream() throws IOException {
            return os;
        }

    }

    public TcpIpSerialPortCommandHandler(Context context, String name, String displayName, String type, String group, String manufacturer, String host, int port, String hint) {
        // The type string is turned into a Type constant by CodeUtils.stringToEnum.
        super(name, displayName, CodeUtils.stringToEnum(Type.class, type), group, manufacturer);

        this.deviceName = displayName;
        this.hint = hint;
        this.host = host;
        this.port = port;
        this.deviceId = name;
    }

    @Override
    protected synchronized void updateServices() {
        Collection<Service> updatedServices = new ArrayList<>();
        ArrayList<String> updatedPresences = new ArrayList<>();

        String name = deviceId;

        // An existing service is kept rather than replaced, so repeated updates do not reset an
        // open port. The presence list is always passed empty.
        if (getService(name) == null) {
            updatedServices.add(new TcpIpSerialService(name, host, port, deviceName, hint));
        }

        updateServices(updatedServices, updatedPresences);
    }

    @Override
    public Future<List<TLV>> handlePing(ExecutorService threadPool, final int timeoutMillis) {
        return threadPool.submit(() -> {
            // A failed check keeps the previous success time.
            lastReachable = NetAPI.isReachable(host, timeoutMillis) ? System.currentTimeMillis() : lastReachable;
            // For example, with the last success at 1000, the device is marked unavailable once
            // the time passes 11000. At 11001 the test 11000 < 11001 holds; at 11000 it does not.
            isUnavailable = (lastReachable + 10000) < System.currentTimeMillis();
            return pingEntry();
        });
    }
}
