/*
 * Passes bytes from a writer thread to a reader thread through one growable buffer, guarded by the
 * Sink's lock. Sink.write appends and wakes waiting readers. Source delegates to the Sink's
 * private read and available, so both sides share the same lock and indexes. After close, readers
 * first drain the remaining bytes and then get -1, while any further write throws.
 */
package com.evdalin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An in-memory pipe: a device's reader thread writes into the Sink, and the Source reads it back
 * as a stream, blocking until data comes or the pipe is closed.
 */
public final class Pipe {
    private Pipe() {}

    public static class Sink extends OutputStream {
        private byte[] buffer = new byte[256];
        /**
         * Unread data lies between start and end, and bytes before start are already consumed.
         */
        private int start, end;
        private boolean closed;

        @Override
        public synchronized void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed)
                throw new IOException("Pipe closed");
            // The buffer is grown, and unread data compacted to the front, only when the tail has
            // no room. With 256 bytes, start 200, end 250 and a 10-byte write, the new buffer
            // holds 512.
            if (end + len > buffer.length) {
                byte[] grown = new byte[Math.max(buffer.length * 2, end - start + len)];
                System.arraycopy(buffer, start, grown, 0, end - start);
                end -= start;
                start = 0;
                buffer = grown;
            }
            System.arraycopy(b, off, buffer, end, len);
            end += len;
            // Wakes a reader blocked in read.
            notifyAll();
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }

        private synchronized int read(byte[] b, int off, int len) throws IOException {
            try {
                // The loop re-checks after each wake-up, since notifyAll also fires on close.
                while (start == end && !closed)
                    wait();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while reading pipe");
            }
            if (start == end)
                return -1;
            // Returns what is there, up to len, without waiting for the whole len.
            int n = Math.min(len, end - start);
            System.arraycopy(buffer, start, b, off, n);
            start += n;
            return n;
        }

        private synchronized int available() {
            return end - start;
        }
    }

    public static class Source extends InputStream {
        private final Sink sink;

        public Source(Sink sink) {
            this.sink = sink;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // The mask keeps a 0xFF byte from being read as -1.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Returns 0 for a zero-length read instead of blocking.
            return len == 0 ? 0 : sink.read(b, off, len);
        }

        @Override
        public int available() {
            return sink.available();
        }

        @Override
        public void close() {
            // Closing the reading side also makes the writer's next write throw.
            sink.close();
        }
    }
}
