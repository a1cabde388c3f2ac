/*
 * Tests UpdateUtils against a local HTTP server and Robolectric's download manager shadow. First,
 * checkUpdateAvailable must report 1.36.0 but neither 1.35.5 nor 1.35.4. Then updateApp runs on a
 * background thread while the test finds its download request, marks it done and checks the
 * installer intent it starts. A second run whose download is removed must fail with
 * DOWNLOAD_FAILED.
 */
package com.evdalin.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {

    @Test
    public void newerVersionIsFoundAndTheDownloadedApkGoesToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array so the server handler, a lambda, sees each new version the test
        // sets.
        String[] version = { "1.36.0" };
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/version.txt", exchange -> {
            byte[] body = (version[0] + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt";
            assertEquals("1.36.0", UpdateUtils.checkUpdateAvailable(url, app));
            version[0] = "1.35.5";
            assertNull(UpdateUtils.checkUpdateAvailable(url, app));
            version[0] = "1.35.4";
            assertNull(UpdateUtils.checkUpdateAvailable(url, app));
        } finally {
            server.stop(0);
        }

        // updateApp returns only after the download ends, so it runs on another thread while this
        // one completes the download through the shadow.
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<?> update = background.submit(() -> {
            UpdateUtils.updateApp("http://127.0.0.1/till.apk", "Till", "Update", app);
            return null;
        });
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Polls until updateApp has enqueued its request.
        while (downloads.getRequestCount() == 0)
            Thread.sleep(10);
        DownloadManager.Request request = null;
        // Scans ids from 0, because the id the download manager gave is not returned to the test.
        for (long id = 0; request == null; id++)
            request = downloads.getRequest(id);
        assertEquals("http://127.0.0.1/till.apk", shadowOf(request).getUri().toString());
        // Marking the download successful lets updateApp go on and start the installer, and get()
        // rethrows anything it threw.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        update.get();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.evdalin.till.fileprovider/updates/com.evdalin.till-update.apk", installer.getData().toString());

        // A download that the user removes ends the update with an error.
        int requests = downloads.getRequestCount();
        Future<?> removed = background.submit(() -> {
            UpdateUtils.updateApp("http://127.0.0.1/till.apk", "Till", "Update", app);
            return null;
        });
        // Waits for the second request, counted past those already made.
        while (downloads.getRequestCount() == requests)
            Thread.sleep(10);
        // Removes every request found among ids 0 to 9, the earlier finished one included.
        for (long id = 0; id < 10; id++)
            if (downloads.getRequest(id) != null)
                ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        // The 10-second limit keeps the test from hanging if the removal is never noticed.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> removed.get(10, TimeUnit.SECONDS));
        assertEquals(UpdateUtils.UpdateException.Cause.DOWNLOAD_FAILED, ((UpdateUtils.UpdateException) failed.getCause()).cause);
    }
}
