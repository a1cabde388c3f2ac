/*
 * Bridges callback-style Android APIs and blocking code, and routes activity, URI and permission
 * results back to per-request handlers. await blocks on a latch until a success or error callback
 * fires, while async and call run work and report to a pair of consumers. startActivity,
 * startActivityForUri and requestPermission store a handler under a fresh request code from one
 * shared counter. The hosting activity must forward its result, new-intent and permission
 * callbacks to the matching static methods, which remove and run the handler.
 */
package com.evdalin.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ConcurrentHashMap;

import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class ActivityUtils {
    /**
     * FLAG_MUTABLE on API 23 and later and 0 below, so callers can OR it into PendingIntent flags
     * on any version.
     */
    public static int mutablePendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : 0;

    /**
     * Waits up to Integer.MAX_VALUE milliseconds; a timeout or interrupt is rethrown as
     * InterruptedIOException.
     */
    public static <T, E extends Throwable> T await(BiConsumer<Consumer<T>, Consumer<E>> consumer) throws E, InterruptedIOException {
        try {
            return await(consumer, Integer.MAX_VALUE);
        }
        catch (TimeoutException | InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public static <T, E extends Throwable> T await(BiConsumer<Consumer<T>, Consumer<E>> consumer, int timeout) throws E, InterruptedException, TimeoutException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<E> error = new AtomicReference<>();

        // The consumer runs on this thread and may complete at once or later from another thread;
        // whichever callback fires first releases the single-count latch.
        consumer.accept(
            r -> {
                result.set(r);
                latch.countDown();
            },
            e -> {
                error.set(e);
                latch.countDown();
            }
        );

        if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException();
        }
        
        // The error is checked first, so it wins if both callbacks fired; an error callback given
        // null falls through to returning the result.
        if (error.get() != null) {
            throw error.get();
        }

        return result.get();
    }

    public interface Callback<T, E extends Throwable> {
        public T call() throws E;
    }

    /**
     * The callback and both consumers run on an executor thread, not the caller's.
     */
    public static <T, E extends Throwable> void async(ExecutorService executor, Callback<T, E> call, Consumer<T> success, Consumer<E> error) {
        executor.submit(() -> call(call, success, error));
    }

    /**
     * Anything thrown by the callback, or by the success consumer since it sits inside the try, is
     * cast to E and handed to the error consumer.
     */
    public static <T, E extends Throwable> void call(Callback<T, E> call, Consumer<T> success, Consumer<E> error) {
        try {
            success.accept(call.call());
        }
        catch (Throwable e) {
            error.accept((E)e);
        }
    }

    public interface ActivityResultHandler {
        void onActivityResult(int result, Intent intent);
    }

    /**
     * Shared by activity and permission requests, so codes stay distinct across both maps until
     * the low 16 bits wrap after 65536 requests.
     */
    private static final AtomicInteger nextResultCode = new AtomicInteger(0);
    private static final Map<Integer, ActivityResultHandler> activityResultMap = new ConcurrentHashMap<>();

    public static void startActivity(Activity activity, Intent intent, ActivityResultHandler handler) {
        // Low 16 bits from the counter, high bits fixed, e.g. the first request gives 0x71110001.
        int result = (nextResultCode.incrementAndGet() & 0xFFFF ) | (0x7111 << 16);

        activityResultMap.put(result, handler);
        activity.startActivityForResult(intent, result);
    }

    public static void startActivityForUri(Activity activity, String scheme, Function<Uri, Intent> uriToIntent, ActivityResultHandler handler) {
        int result = (nextResultCode.incrementAndGet() & 0xFFFF ) | (0x7111 << 16);
        Uri uri = new Uri.Builder().scheme(scheme).authority(Integer.toString(result)).build();
        Intent intent = uriToIntent.apply(uri);

        activityResultMap.put(result, handler);
        activity.startActivity(intent);
    }

    public interface PermissionResultHandler {
        void onPermissionResult(boolean result);
    }

    private static final Map<Integer, PermissionResultHandler> permissionResultMap = new ConcurrentHashMap<>();

    /**
     * The handler gets true at once when the permission is held or below API 23, where permissions
     * are granted at install; otherwise it waits for onRequestPermissionsResult.
     */
    public static void requestPermission(Activity activity, String permission, PermissionResultHandler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                handler.onPermissionResult(true);
            }
            else {
                int result = (nextResultCode.incrementAndGet() & 0xFFFF ) | (0x7111 << 16);

                permissionResultMap.put(result, handler);
                activity.requestPermissions(new String[] {permission}, result);
            }
        }
        else {
            handler.onPermissionResult(true);
        }
    }

    public static boolean onActivityResult(ExecutorService executor, int result, int resultCode, Intent intent) {
        // Removing the entry makes each handler fire at most once; false means the code was not
        // issued here.
        ActivityResultHandler handler = activityResultMap.remove(result);

        if (handler != null) {
            executor.execute(() -> handler.onActivityResult(resultCode, intent));
            return true;
        }

        return false;
    }

    /**
     * Returns received unchanged for a matching URI with no host, true when a handler was found,
     * false otherwise; a non-numeric host makes parseInt throw NumberFormatException.
     */
    public static boolean onNewIntent(ExecutorService executor, String scheme, Intent intent, boolean received) {
        Uri uri = intent.getData();

        if (uri != null && scheme.equals(uri.getScheme())) {
            if (uri.getHost() == null) {
                return received;
            }
            ActivityResultHandler handler = activityResultMap.remove(Integer.parseInt(uri.getHost()));

            if (handler != null) {
                executor.execute(() -> handler.onActivityResult(Activity.RESULT_OK, intent));
                return true;
            }
        }

        return false;
    }

    public static boolean onRequestPermissionsResult(int result, String[] permissions, int[] grantResults) {
        PermissionResultHandler handler = permissionResultMap.remove(result);

        if (handler != null) {
            // Only the first grant result counts and an empty array reports false; the handler
            // runs on the calling thread.
            handler.onPermissionResult(grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return true;
        }

        return false;
    }

    private static List<ApplicationInfo> packageList;

    /**
     * The list is fetched on the first call and reused for the life of the process; synchronized
     * stops two first callers from both loading it.
     */
    public static synchronized boolean hasPackage(Context context, String packageId) {
        if (packageList == null) {
            packageList =
                context.getPackageManager().getInstalledApplications(
                    0
                );
        }
        return packageList.stream().anyMatch(i -> packageId.equals(i.packageName));
    }
}
