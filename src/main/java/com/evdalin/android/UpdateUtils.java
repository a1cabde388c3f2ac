/*
 * Helpers for updating an Android app in place. They identify the signing certificate to tell
 * debug builds from release builds, and compare the installed version name with the first line of
 * a remote version descriptor. `updateApp` chooses a path by installer: a sideloaded app downloads
 * the APK through DownloadManager and opens the package installer, while a store-installed app
 * opens its store listing. On the download path, a broadcast receiver reports a paused download
 * that the user cancelled through a one-slot queue. Meanwhile a loop on the caller's thread polls
 * the download once per second until it succeeds or fails.
 */
package com.evdalin.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UpdateUtils {
    private static final Logger logger = LoggerFactory.getLogger(UpdateUtils.class);
    /**
     * Subject DN of the standard Android debug signing certificate, compared exactly with the DN
     * of the app's first signature.
     */
    public static final String debugIdentifier = "CN=Android Debug,O=Android,C=US";

    /**
     * cause tells a cancelled paused download from a failed or removed one. data holds the
     * DownloadManager reason code as a decimal string, or null when the download was removed.
     */
    public static class UpdateException extends IOException {
        public enum Cause { NETWORK_ERROR, DOWNLOAD_FAILED };
        public Cause cause;
        public String data;
		private UpdateException(Cause cause, String message, String data) {
            super(message);
            this.cause = cause;
            this.data = data;
        }
    }

    /**
     * Uses only the first signature. Any failure, including an empty signature list, is rethrown
     * as an unchecked UnsupportedOperationException.
     */
    public static String getSignatureIdentifier(Context ctx) {
        try {
            final PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            final Signature[] signatures = packageInfo.signatures;
            if (signatures.length <= 0) throw new IllegalStateException("No signatures");
            return getSignatureIdentifier(signatures[0]);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Unable to get signature DN", e);
        }
    }

    /**
     * Parses the signature bytes as an X.509 certificate and returns its subject DN in RFC 2253
     * form.
     */
    public static String getSignatureIdentifier(Signature signature) throws CertificateException {
        byte[] sig = signature.toByteArray();
        InputStream is = new ByteArrayInputStream(sig);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        return cert.getSubjectX500Principal().getName();
    }

    public static String buildMode(Context ctx) {
        return getSignatureIdentifier(ctx).equals(debugIdentifier) ? "debug" : "release";
    }

    /**
     * Returns the remote version when it is newer and null otherwise, and also null on any error,
     * such as an empty descriptor or a non-numeric field. Fields separated by dots are compared as
     * numbers and the first difference decides: local "1.10" against remote "1.9" gives null. If
     * every shared field is equal, a longer remote wins: "1.2" against "1.2.1" returns "1.2.1".
     */
    public static String checkUpdateAvailable(String versionDescriptorUrl, Context ctx) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new URL(versionDescriptorUrl).openStream()));

            String local = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            String remote = in.readLine();
            logger.info("{} vs {}", local, remote);

            String[] localField = local.split("\\.");
            String[] remoteField = remote.split("\\.");

            for (int i = 0; i < localField.length && i < remoteField.length; ++i) {
                int localVal = Integer.parseInt(localField[i]);
                int remoteVal = Integer.parseInt(remoteField[i]);
                if (localVal < remoteVal) return remote;
                if (localVal > remoteVal) return null;
            }

            return remoteField.length > localField.length ? remote : null;
        } catch (Exception e) {
            logger.error("Unable to check if update is available: {}", e.getMessage(), e);
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static void updateApp(String appUrl, String title, String description, final Context ctx) throws IOException {
        // The installer package is null for an app that no store installed, which selects the
        // download path.
        String store = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        logger.info("updateApp: Store: {}, URL: {}", store, appUrl);

        if (store == null) {
            final Uri uri = Uri.parse(appUrl);
            File dir = ctx.getExternalCacheDir();
            String name = String.format("%s-update.apk", ctx.getPackageName());
            File file = new File(dir, name);
            // Removes any APK left over from an earlier attempt so the destination file is free.
            file.delete();
            final DownloadManager dm = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            final DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(title)
                    .setDescription(description)
                    .setDestinationUri(Uri.parse(file.toURI().toString()));
            // An array so the receiver can read the id that is assigned only after registration.
            // -1 means there is no download for the finally block to remove.
            final long[] download = new long[] { -1 };
            // Capacity one: offer drops any later error, so only the first one reaches the polling
            // loop.
            final LinkedBlockingQueue<IOException> error = new LinkedBlockingQueue<IOException>(1);
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            // Reacts to completion of this download id, and to notification clicks for any
            // download. A click while this download is paused counts as a cancellation: the
            // receiver unregisters itself and queues a NETWORK_ERROR. On completion it only
            // unregisters, because the polling loop detects success itself.
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Cursor cursor = null;
                    try {
                        boolean cancelled = DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction());
                        boolean completed = DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) &&
                                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == download[0];
                        if (!cancelled && !completed) return;
                        cursor = dm.query(new DownloadManager.Query().setFilterById(download[0]));
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            if (cancelled && status == DownloadManager.STATUS_PAUSED) {
                                context.unregisterReceiver(this);
                                throw new UpdateException(UpdateException.Cause.NETWORK_ERROR, String.format("Cancelled paused downloading of %s: Reason %d", uri, reason), Integer.toString(reason));
                            }
                            if (completed)
                                context.unregisterReceiver(this);
                        }
                    } catch (IOException e) {
                        error.offer(e);
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            };
            // Registered before enqueue so the completion broadcast cannot be missed. It is
            // exported so broadcasts sent from the download provider's process are delivered.
            ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
            download[0] = dm.enqueue(request);
            try {
                while (true) {
                    // The 1 s wait for a receiver error also sets the polling interval.
                    IOException e = error.poll(1, TimeUnit.SECONDS);
                    if (e != null) throw e;
                    Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(download[0]));
                    try {
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            if (status == DownloadManager.STATUS_FAILED)
                                throw new UpdateException(UpdateException.Cause.DOWNLOAD_FAILED, String.format("Failed to download %s: Reason %d", uri, reason), Integer.toString(reason));
                            // Pending, running or paused downloads keep polling; the inner finally
                            // still closes the cursor on continue.
                            if (status != DownloadManager.STATUS_SUCCESSFUL) continue;

                            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Intent intent;
                            // From Android N, file URIs cannot be handed to another app. The
                            // installer instead gets a FileProvider content URI with read
                            // permission, whose authority must match a provider the app declares.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String authority = ctx.getPackageName() + ".fileprovider";
                                File apk = new File(URI.create(localUri));
                                Uri apkUri = FileProvider.getUriForFile(ctx, authority, apk);
                                intent = new Intent(Intent.ACTION_VIEW, apkUri)
                                        .setDataAndType(apkUri, "application/vnd.android.package-archive")
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.parse(localUri), "application/vnd.android.package-archive")
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            ctx.startActivity(intent);
                            // Cleared so the outer finally does not remove the downloaded APK the
                            // installer is about to read.
                            download[0] = -1;
                            return;
                        } else {
                            // The download is gone: the user cancelled or removed it.
                            throw new UpdateException(UpdateException.Cause.DOWNLOAD_FAILED, String.format("Download of %s was removed", uri), null);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (InterruptedException e) {
                // The download is removed below, so no completion will unregister the receiver.
                ctx.unregisterReceiver(receiver);
                throw new InterruptedIOException();
            } finally {
                // On failure, exception or interrupt, removing the download cancels it and deletes
                // its file.
                if (download[0] != -1) dm.remove(download[0]);
            }
        } else if (store.equals("com.android.vending")) {
            // Opens the app's store listing through a market: URI instead of downloading the APK.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + ctx.getPackageName())));
        } else {
            // Any other installer package is rejected.
            throw new IllegalStateException("Unknown App Store: " + store);
        }
    }
}
