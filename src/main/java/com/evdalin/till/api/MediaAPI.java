/*
 * Exposes three media features to the web layer: short notification sounds, a second web view on a
 * presentation display, and a code scanner placed over a web view. Each public method takes its
 * arguments from a JSONArray and reports failures as PluginException with domain "media". Three
 * fields hold the shared state (one reusable MediaPlayer, the current PresentationScreen and the
 * open CodeScanner), and each is replaced or cleared by its own open/close pair. The UI work runs
 * through runOnUiThread, while the polling and messaging calls block the calling thread up to a
 * timeout.
 */
package com.evdalin.till.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;
import com.evdalin.android.scanner.CodeScanner;
import com.evdalin.till.PresentationScreen;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin
public class MediaAPI extends TillPlugin {

  /**
   * Created on the first playSound and reused for later sounds; handleOnStop releases and clears
   * it, so the next playSound builds a new one.
   */
  private MediaPlayer mediaPlayer;

  /**
   * Marked volatile because moveCodeScanner and pollCodeScanner read it without the lock that
   * openCodeScanner and closeCodeScanner hold; each reader copies it into a local first.
   */
  private volatile CodeScanner codeScanner;

  /**
   * Set on the UI thread by initPresentationScreen; presentationScreenStatus reports it as
   * "enabled" whenever it is non-null.
   */
  private PresentationScreen presentationScreen;

  @Override
  protected void handleOnPause() {
    // Pauses only a scanner that is currently open; handleOnResume undoes it with pause(false).
    Optional.ofNullable(codeScanner).ifPresent(e -> e.pause(true));
  }

  @Override
  protected void handleOnResume() {
    Optional.ofNullable(codeScanner).ifPresent(e -> e.pause(false));
  }

  @Override
  public void handleOnStop() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * args[0] is a file name under public/audio. Returns silently below Lollipop or while a sound is
   * still playing, so overlapping calls drop the later sound instead of queueing it. Any
   * IOException from opening or preparing becomes a PluginException with code "audio".
   */
  public void playSound(JSONArray args, PluginCall callbackContext) throws JSONException, PluginException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // No support for audioAttributes
      return;
    }
    String name = args.getString(0);
    try {
      if (mediaPlayer == null) {
        mediaPlayer = new MediaPlayer();
      }
      if (mediaPlayer.isPlaying()) {
        // TODO Throw exception?
        return;
      }
      // The name is resolved inside the app's "public/audio/" asset folder and must name a file
      // that can be opened as a file descriptor.
      // The player keeps its own copy of the descriptor, so the asset's is closed once it is set.
      try (AssetFileDescriptor afd = ctx().getApplicationContext().getAssets().openFd("public/audio/" + name)) {
        // Returns the reused player to its idle state, which setDataSource needs after an earlier
        // sound has been loaded.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      }
      mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());
      // prepare loads synchronously, and start begins playback; the call returns without waiting
      // for the sound to finish.
      mediaPlayer.prepare();
      mediaPlayer.start();
    }
    catch (IOException e) {
      throw new PluginException("media", "audio", e.getMessage(), null);
    }
  }

  /**
   * Returns null below API 17, or when no display in the presentation category carries
   * FLAG_PRESENTATION.
   */
  private Display getPresentationDisplay() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      DisplayManager displayManager = (DisplayManager) getActivity().getSystemService(Context.DISPLAY_SERVICE);
      for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
        if ((display.getFlags() & Display.FLAG_PRESENTATION) != 0) {
          // Return the first display flagged as a presentation display
          return display;
        }
      }
    }
    return null;
  }

  public JSONObject presentationScreenStatus(JSONArray args, PluginCall callbackContext) throws JSONException {
    JSONObject status = new JSONObject();
    // "available" can be true while "enabled" is false, which means a display exists but
    // initPresentationScreen has not run.
    status.put("available", getPresentationDisplay() != null);
    status.put("enabled", presentationScreen != null);
    return status;
  }

  /**
   * args[0] is a version string handed to PresentationScreen. Returns true once the work is
   * posted, before the screen is actually shown, and returns false when there is no presentation
   * display.
   */
  public boolean initPresentationScreen(JSONArray args, PluginCall callbackContext) throws JSONException {
    String capacitorBuildVersion = args.getString(0);
    final Activity activity = getActivity();
    final Display presentationDisplay = getPresentationDisplay();
    // True when the bridge's web view is not an android.webkit.WebView; PresentationScreen
    // receives this as its extended flag.
    final boolean extended = !(bridge.getWebView().getView() instanceof WebView);
    if (presentationDisplay != null) {
      activity.runOnUiThread(() -> {
        if (presentationScreen != null) {
          // Dismiss the previous screen before replacing it
          presentationScreen.dismiss();
        }
        presentationScreen = new PresentationScreen(activity, presentationDisplay, extended, capacitorBuildVersion);
        presentationScreen.show();
      });
      return true;
    }
    else {
      return false;
    }
  }

  public void removePresentationScreen(JSONArray args, PluginCall callbackContext) {
    if (presentationScreen != null) {
      presentationScreen.dismiss();
      presentationScreen = null;
    }
  }

  /**
   * args are [request object, timeout]. The field is read once into a local, so a concurrent
   * removal cannot clear it mid-call; a TimeoutException becomes code "timeout" and carries the
   * request.
   */
  public JSONObject sendPresentationScreenMessage(JSONArray args, PluginCall callbackContext) throws InterruptedException, JSONException, PluginException {
    JSONObject request = args.getJSONObject(0);
    int timeout = args.getInt(1);
    PresentationScreen screen = presentationScreen;
    if (screen == null) {
      throw new PluginException("media", "presentation-screen-not-enabled", "The presentation screen is not enabled", args);
    }
    try {
      return screen.sendMessage(request, timeout);
    }
    catch (TimeoutException e) {
      throw new PluginException("media", "timeout", "Presentation screen request timed out", request);
    }
  }

  public JSONArray pollPresentationScreenMessage(JSONArray args, PluginCall callbackContext) throws InterruptedException, JSONException, PluginException {
    int timeout = args.getInt(0);
    PresentationScreen screen = presentationScreen;
    if (screen == null) {
      throw new PluginException("media", "presentation-screen-not-enabled", "The presentation screen is not enabled", args);
    }
    // Yields [payload, id] of the next request, or null when pollRequest returns null; the id is
    // what sendPresentationScreenResponse expects as its args[0].
    PresentationScreen.Message message = screen.pollRequest(timeout);
    return message == null ? null : new JSONArray(Arrays.asList(message.payload, message.id));
  }

  public void sendPresentationScreenResponse(JSONArray args, PluginCall callbackContext) throws JSONException, PluginException {
    int id = args.getInt(0);
    // A missing or non-object second argument is sent as an empty response object.
    JSONObject response = Optional.ofNullable(args.optJSONObject(1)).orElse(new JSONObject());
    PresentationScreen screen = presentationScreen;
    if (screen == null) {
      throw new PluginException("media", "presentation-screen-not-enabled", "The presentation screen is not enabled", args);
    }
    screen.sendResponse(id, response);
  }

  /**
   * Synchronized with closeCodeScanner so an open and a close cannot interleave. args[0] is an
   * optional {x,y,w,h} area, and args[1] selects the presentation screen's web view. Below
   * Lollipop nothing is opened and the current field is reported.
   */
  public synchronized boolean openCodeScanner(JSONArray args, PluginCall callbackContext) throws JSONException, PluginException {
    JSONObject area = args.optJSONObject(0);
    boolean presentation = args.getBoolean(1);
    Rect scanArea = toRect(area);
    if (presentation && presentationScreen == null) {
      throw new PluginException("media", "presentation-screen-not-enabled", "The presentation screen is not enabled", args);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        View webviewView = presentation ? presentationScreen.getWebView().getView() : bridge.getWebView().getView();
        // The scanner is attached to the web view's parent, so that parent must be a ViewGroup.
        ViewGroup rootView = (ViewGroup) webviewView.getParent();
        if (codeScanner != null) {
          // The old scanner's close is posted ahead of the open task, so the UI thread handles
          // them in that order.
          ctx().runOnUiThread(codeScanner::close);
        }
        // The CodeScanner constructor runs on the UI thread, and get() blocks this thread until it
        // finishes; a constructor failure comes back as an ExecutionException.
        FutureTask<CodeScanner> openTask = new FutureTask<>(() -> new CodeScanner(threadPool, ctx(), rootView, scanArea, presentation));
        ctx().runOnUiThread(openTask);
        codeScanner = openTask.get();
      }
      catch (Throwable e) {
        // Any failure leaves no scanner, so the method returns false.
        codeScanner = null;
        // The caller gets false either way; an interrupt is kept for the calling thread.
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      }
    }
    return codeScanner != null;
  }

  public void moveCodeScanner(JSONArray args, PluginCall callbackContext) throws JSONException, PluginException {
    JSONObject area = args.optJSONObject(0);
    Rect rect = toRect(area);
    CodeScanner cs = codeScanner;
    if (cs == null) throw new PluginException("media", "code-scanner-not-open", "The code scanner is not open", args);
    // The rectangle update is posted and runs after this method returns.
    ctx().runOnUiThread(() -> cs.update(rect));
  }

  public String pollCodeScanner(JSONArray args, PluginCall callbackContext) throws InterruptedException, JSONException, PluginException {
    int timeout = args.getInt(0);
    CodeScanner cs = codeScanner;
    if (cs == null) throw new PluginException("media", "code-scanner-not-open", "The code scanner is not open", args);
    return cs.poll(timeout);
  }

  public synchronized void closeCodeScanner(JSONArray args, PluginCall callbackContext) throws JSONException {
    if (codeScanner != null) {
      // The method reference binds the current scanner now, so clearing the field on the next line
      // does not affect the posted close.
      ctx().runOnUiThread(codeScanner::close);
      codeScanner = null;
    }
  }

  /**
   * Converts {x,y,w,h} to a Rect whose right is x+w and bottom is y+h; for example {10,20,100,50}
   * gives Rect(10,20,110,70). A null area yields null, and a missing key throws JSONException.
   */
  private static Rect toRect(JSONObject area) throws JSONException {
    if (area == null) return null;
    int left = area.getInt("x");
    int top = area.getInt("y");
    int width = area.getInt("w");
    int height = area.getInt("h");
    return new Rect(left, top, left + width, top + height);
  }

}
