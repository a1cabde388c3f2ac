/*
 * Forwards Android logcat output to a remote syslog collector over UDP. `start` hands a task to
 * the executor that runs logcat again and again and parses its long-format output into records
 * made of a header plus body lines. The task filters the records by date, level and tag and sends
 * each one as an RFC 5424 line to every address the loghost name resolves to. Resolved addresses
 * are cached for an hour, or retried after 30 seconds when resolution fails. The calling thread
 * waits in `start` until the first logcat launch has either succeeded or thrown.
 */
package com.evdalin.android;

import com.evdalin.util.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysLogger {
    private static final Logger logger = LoggerFactory.getLogger(SysLogger.class);

    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Matches a `-v long` header such as `[ 01-02 03:04:05.678  123: 456 I/Tag ]`. The groups are
     * the 18-character timestamp, pid, tid, level letter and tag; the lazy tag group followed by `
     * +` drops the tag's trailing padding.
     */
    private static final Pattern headerPattern = Pattern.compile("^\\[ (.{18}) *(\\d+): *(\\d+) *(.)/(.*?) +\\]$");
    /**
     * Records whose tag, with spaces already removed, fully matches this are dropped and never
     * sent.
     */
    private static final Pattern ignorePattern = Pattern.compile("^(dalvikvm|art|eglCodecCommon|libposix_translation_static|OpenGLRenderer|RedOakInternalPrinter|Saio.*)$");

    private final SimpleDateFormat logcatDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT);
    /**
     * Set to UTC in the constructor, so the literal trailing 'Z' is accurate.
     */
    private final SimpleDateFormat syslogDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    private String hostname;
    private String ident;
    private DatagramSocket socket;
    private InetSocketAddress loghost;
    /**
     * Starts empty, so while no resolution has succeeded, records are built but go to no host.
     */
    private InetSocketAddress[] loghosts = new InetSocketAddress[] {};
    /**
     * Zero at first, so the first call to resolveLogHosts resolves at once.
     */
    private long nextResolveTime;
    /**
     * When false, records are still read from logcat, so the pipe keeps draining, but they are
     * discarded; `start` sets it to true.
     */
    private boolean enabled;
    private boolean verbose;

    public SysLogger(String hostname, String ident, InetSocketAddress loghost) throws SocketException {
        syslogDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.hostname = hostname;
        this.ident = ident;
        this.socket = new DatagramSocket();
        this.loghost = loghost;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Re-resolves only once nextResolveTime has passed. On success it caches every address for
     * 3600000 ms (one hour). On failure it keeps the previous list and tries again after 30 s.
     */
    private InetSocketAddress[] resolveLogHosts() {
        if (System.currentTimeMillis() > nextResolveTime) {
            try {
                ArrayList<InetSocketAddress> list = new ArrayList<>();
                for (InetAddress addr : InetAddress.getAllByName(loghost.getHostString()))
                    list.add(new InetSocketAddress(addr, loghost.getPort()));
                loghosts = list.toArray(new InetSocketAddress[] {});
                nextResolveTime = System.currentTimeMillis() + 3600000;
                logger.info("Resolved {} to {}", loghost, loghosts);
            } catch (Exception e) {
                nextResolveTime = System.currentTimeMillis() + 30000;
                logger.error("Failed to resolve {}", loghost);
            }
        }
        return loghosts;
    }

    /**
     * One logcat record, filled in while the reader sees its header and then its body lines.
     */
    private class Message {
        public Date date;
        public int pid, tid;
        public char lvl;
        public String tag;
        public StringBuilder msg = new StringBuilder();

        /**
         * If the timestamp does not parse, the current time is used instead. For example, an entry
         * stamped 12-31 that is read on Jan 1 would fall after now with the current year, so it is
         * moved back one year.
         */
        public Message(Matcher matcher) {
            try {
                date = logcatDateFormat.parse(matcher.group(1));
                Date now = new Date();
                date.setYear(now.getYear());
                // logcat gives no year: a date later than now is from last year.
                if (date.after(now)) date.setYear(date.getYear() - 1);
            } catch (ParseException e) {
                date = new Date();
            }
            pid = Integer.parseInt(matcher.group(2));
            tid = Integer.parseInt(matcher.group(3));
            lvl = matcher.group(4).charAt(0);
            // Spaces are removed so the tag forms a single token in the APP-NAME and MSGID fields.
            tag = matcher.group(5).replaceAll(" ", "");
        }

        public void append(String msg) {
            // Joins body lines with newlines and adds no separator before the first line.
            this.msg.append(this.msg.length() == 0 ? "" : "\n").append(msg);
        }

        /**
         * PRI is facility*8+severity; with facility 18 and 'W' that gives 18*8+4 = 148. 'V' and
         * 'D' both map to debug (7), and unknown letters map to notice (5). A sequenceId of 0
         * gives nil structured data ("-") and no "#n " prefix on the message.
         */
        public String toSysLogLine(String hostname, String ident, int facility, int sequenceId) {
            int severity;
            switch (lvl) {
            case 'V'        : severity = 7; break;
            case 'D'        : severity = 7; break;
            case 'I'        : severity = 6; break;
            case 'W'        : severity = 4; break;
            case 'E'        : severity = 3; break;
            case 'F'        : severity = 2; break;
            default         : severity = 5; break;
            }
            String structuredData = sequenceId == 0 ? "-" : String.format(Locale.ROOT, "[meta sequenceId=%d]", sequenceId);
            String sequenceStr = sequenceId == 0 ? "" : String.format(Locale.ROOT, "#%d ", sequenceId);
            return String.format(Locale.ROOT, "<%d>1 %s %s %s.%s %d.%d %s %s %s",
                    facility * 8 + severity, syslogDateFormat.format(date),
                    hostname, ident, tag, pid, tid, tag, structuredData, sequenceStr + msg.toString());
        }
    }

    /**
     * Each buffer name adds `-b name`, so {"main","system"} gives `logcat -b main -b system`.
     */
    public void start(final String[] logcatBuffers, final Date fromDate, ExecutorService executor) throws InterruptedException {
        final StringBuffer command = new StringBuffer();
        command.append("logcat");
        for (String buffer : logcatBuffers) command.append(" -b ").append(buffer);
        setEnabled(true);
        final Semaphore started = new Semaphore(0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // High-water mark kept across logcat restarts: a record older than the last one
                // sent is skipped, so a replayed buffer is not sent twice. Records with an equal
                // timestamp still pass.
                Date date = fromDate;
                int sequenceId = 1;
                while (true) {
                    try {
                        logger.info("Processing logcat logs ...");
                        Process process = Runtime.getRuntime().exec(command.toString() + " -v long *:D");
                        started.release();
                        try {
                            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            // msg is null while waiting for a header, and lines that are not
                            // headers are skipped then. Once a header is matched, each non-empty
                            // line is added to the body, and an empty line ends the record.
                            for (Message msg = null; ;) {
                                String line = input.readLine();
                                if (line == null) break;
                                else if (msg == null) {
                                    Matcher matcher = headerPattern.matcher(line);
                                    if (matcher.matches()) msg = new Message(matcher);
                                } else if (line.isEmpty()) {
                                    // A record is sent only if sending is enabled, it is not older
                                    // than the mark, it is above debug unless verbose is set, and
                                    // its tag is not ignored.
                                    if (enabled && !msg.date.before(date) && (verbose || msg.lvl != 'D')
                                            && ! ignorePattern.matcher(msg.tag).matches()) {
                                        date = msg.date;
                                        byte[] bytes = msg.toSysLogLine(hostname, ident, 18, sequenceId).getBytes(utf8);
                                        // The same datagram goes to each resolved address. A send
                                        // failure is ignored per address, so the remaining hosts
                                        // still receive it.
                                        for (InetSocketAddress loghost : resolveLogHosts())
                                            try {
                                                socket.send(new DatagramPacket(bytes, 0, bytes.length, loghost));
                                            } catch (IOException e) {
                                            }
                                        // Incrementing 2147483647 wraps to a negative value, which
                                        // resets the counter to 1. This avoids 0, which would drop
                                        // the structured data.
                                        if (++sequenceId < 0) sequenceId = 1; // Must be between 1 and 2147483647.
                                    }
                                    msg = null;
                                } else msg.append(line);
                            }
                        } finally {
                            // waitFor blocks until logcat exits; after that, its stderr is read in
                            // full for the log line.
                            logger.info("logcat exited with rc {}: {}", process.waitFor(), new String(IOUtils.readFully(process.getErrorStream()), IOUtils.utf8));
                            // Closes the process's streams.
                            process.destroy();
                        }
                    } catch (Throwable e) {
                        // Every Throwable is caught so the loop keeps running. The release lets
                        // `start` return even when exec itself failed; any extra permits left over
                        // are never acquired.
                        logger.error("Processing logcat failed: {}", e.getMessage(), e);
                        started.release();
                    } finally {
                        logger.info("Done processing logcat logs");
                        try {
                            // Waits 10 s before restarting logcat; an interrupt is swallowed, so
                            // the loop never ends.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            // Ignored
                        }
                    }
                }
            }
        });
        // Returns after the first release, whether logcat launched or failed.
        started.acquire();
    }
}
