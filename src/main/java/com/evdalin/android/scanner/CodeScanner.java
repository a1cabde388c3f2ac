/*
 * Shows a live camera preview inside a caller-supplied view group and decodes barcodes from camera
 * frames, handing decoded codes to callers through a small blocking queue. The constructor builds
 * the ML Kit scanner, the frame analysis use case and the preview view, and places the viewfinder
 * with update. Once camera permission is granted, startScanner binds preview and analysis to this
 * object's own lifecycle. Frames flow from the analyzer installed by pause(false) through the
 * barcode scanner into codeQueue, from which poll takes them. enable and close move the lifecycle
 * registry, which starts, stops or releases the camera binding.
 */
package com.evdalin.android.scanner;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.Image;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.evdalin.android.ActivityUtils;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own LifecycleOwner, so the camera binding follows enable and close rather than the
 * activity's lifecycle.
 */
public class CodeScanner implements Closeable, LifecycleOwner {
    private final static Logger logger = LoggerFactory.getLogger(CodeScanner.class);

    /**
     * Runs the frame analyzer; the barcode tasks that fill codeQueue are started on it.
     */
    private final Executor executor;
    private final Activity activity;
    private final ViewGroup viewGroup;
    private final BarcodeScanner barcodeScanner;
    private final ImageAnalysis imageAnalysis;
    private final Preview.SurfaceProvider surfaceProvider;
    private final LinearLayout viewfinder;
    /**
     * Holds at most five decoded codes; when it is full, offer drops new codes instead of blocking
     * the decode callback.
     */
    private final LinkedBlockingQueue<String> codeQueue = new LinkedBlockingQueue<>(5);
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public CodeScanner(Executor executor, Activity activity, ViewGroup viewGroup, Rect position, boolean mirror) {
        this.executor = executor;
        this.activity = activity;
        this.viewGroup = viewGroup;

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build();
        barcodeScanner = BarcodeScanning.getClient(options);

        // Asks for 1920x1080 frames in YUV_420_888 and keeps only the latest frame, so a slow
        // decode skips frames instead of queueing them.
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1920, 1080))
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        PreviewView previewView = new PreviewView(activity);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        surfaceProvider = previewView.getSurfaceProvider();
        // A horizontal scale of -1 mirrors only the displayed preview; frames handed to the
        // scanner are not affected.
        previewView.setScaleX(mirror ? -1 : 1);

        viewfinder = new LinearLayout(activity);
        viewfinder.setBackgroundColor(Color.BLACK);
        viewfinder.addView(previewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Starting in STARTED lets the camera run as soon as it is bound, without waiting for
        // enable(true).
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);

        update(position);

        // Scanning starts only after the permission callback reports a grant; if permission is
        // denied, the viewfinder stays shown but no camera is bound.
        ActivityUtils.requestPermission(activity, Manifest.permission.CAMERA, (granted) -> {
            if (granted) {
                startScanner();
            }
        });
    }

    /**
     * Detaches the viewfinder first so it is never added twice, and a null position leaves it
     * detached, which close relies on. For example, Rect(100,50,740,530) yields a 640x480 view
     * translated to (100,50).
     */
    public synchronized void update(Rect position) {
        viewGroup.removeView(viewfinder);
        if (position != null) {
            viewfinder.setTranslationX(position.left);
            viewfinder.setTranslationY(position.top);
            viewGroup.addView(viewfinder, new FrameLayout.LayoutParams(position.width(), position.height()));
        }
    }

    /**
     * Discards codes decoded before the call, then waits up to timeoutMS for a fresh one; returns
     * null on timeout.
     */
    public String poll(int timeoutMS) throws InterruptedException {
        codeQueue.clear();
        return codeQueue.poll(timeoutMS, TimeUnit.MILLISECONDS);
    }

    /**
     * pause(true) removes the analyzer, so frames stop being decoded while the camera binding
     * stays. pause(false) installs it again and is also how startScanner begins decoding.
     */
    public void pause(boolean stop) {
        if (stop) {
            imageAnalysis.clearAnalyzer();
        } else {
            imageAnalysis.setAnalyzer(executor, (imageProxy) -> {
                Image mediaImage = imageProxy.getImage();
                if (mediaImage != null) {
                    InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                    // Raw barcode bytes become a String via ISO-8859-1, which maps each byte to
                    // one char, so binary payloads survive unchanged.
                    barcodeScanner.process(image).addOnSuccessListener((barcodes) -> {
                        for (Barcode barcode : barcodes) {
                            codeQueue.offer(new String(barcode.getRawBytes(), StandardCharsets.ISO_8859_1));
                        }
                    }).addOnFailureListener((e) -> {
                        logger.error("CodeScanner failed: {}", e.getMessage(), e);
                    }).addOnCompleteListener((task) -> {
                        imageProxy.close();
                    });
                }
            });
        }
    }

    public void enable(boolean enable) {
        // enable(false) drops to CREATED, below STARTED, so CameraX stops the bound use cases.
        // enable(true) leaves STARTED as is and otherwise raises the state to RESUMED.
        var state = enable ? (lifecycleRegistry.getCurrentState() == Lifecycle.State.STARTED ? Lifecycle.State.STARTED : Lifecycle.State.RESUMED) : Lifecycle.State.CREATED;
        lifecycleRegistry.setCurrentState(state);
    }

    /**
     * Removes the viewfinder, releases the barcode scanner, then moves to DESTROYED, after which
     * CameraX unbinds the use cases bound to this owner.
     */
    @Override
    public void close() {
        update(null);
        barcodeScanner.close();
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * The binding runs on the main thread once the camera provider future completes; the
     * CameraSelector is built with no lens requirement.
     */
    private void startScanner() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        cameraProviderFuture.addListener(() -> {
            try {
                CameraSelector cameraSelector = new CameraSelector.Builder().build();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(surfaceProvider);

                // The analyzer is installed before binding so that decoding applies from the first
                // delivered frame.
                pause(false);

                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                // Binding to this rather than to the activity puts preview and analysis under the
                // registry that enable and close drive.
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
            } catch (ExecutionException | InterruptedException e) {
                logger.error("Failed to start CodeScanner: {}", e.getMessage(), e);
            }
        }, ContextCompat.getMainExecutor(activity));
    }
}
