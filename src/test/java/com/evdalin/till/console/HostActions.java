package com.evdalin.till.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/** The console's host actions: what the device, the user and the other apps do. */
class HostActions {
    interface Action {
        Object run(ConsoleSession console, JSONObject in) throws Exception;
    }

    /**
     * Maps a host name to its action. A name not found here makes run throw
     * IllegalArgumentException.
     */
    private static final Map<String, Action> actions = new HashMap<>();

    static {
        actions.put("sleep", (console, in) -> {
            // Keeps the main looper running in 10 ms steps, so work posted during the wait still
            // runs. A plain Thread.sleep would leave it queued.
            long end = System.currentTimeMillis() + in.getLong("ms");
            while (System.currentTimeMillis() < end) {
                ConsoleSession.idle(10);
                Thread.sleep(5);
            }
            return null;
        });
        // The app as installed: signed with the key of this build ("debug" or "release"), and by
        // which store, if any. Android has the app signed before it starts.
        actions.put("install", (console, in) -> {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            byte[] cert;
            // The build defaults to "release". A build without a certificate under /certs fails
            // here.
            try (java.io.InputStream der = HostActions.class.getResourceAsStream("/certs/" + in.optString("build", "release") + ".der")) {
                cert = der.readAllBytes();
            }
            // The certificate becomes the only signature of the app's own package.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new android.content.pm.Signature[] { new android.content.pm.Signature(cert) };
            if (in.has("installer")) {
                // The installer package is installed first and then recorded as this app's
                // installer.
                shadowOf(app.getPackageManager()).installPackage(packageInfo(in.getString("installer")));
                app.getPackageManager().setInstallerPackageName(app.getPackageName(), in.getString("installer"));
            }
            return in.optString("build", "release");
        });
        // The device's network as Android reports it: the active network's interface, its DNS
        // servers and its routes (destination prefixes, through the interface).
        actions.put("network", (console, in) -> {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
            android.net.LinkProperties lp = new android.net.LinkProperties();
            lp.setInterfaceName(in.getString("interface"));
            org.json.JSONArray dns = in.optJSONArray("dns");
            // Both dns and routes may be left out.
            for (int i = 0; dns != null && i < dns.length(); i++)
                lp.addDnsServer(java.net.InetAddress.getByName(dns.getString(i)));
            org.json.JSONArray routes = in.optJSONArray("routes");
            for (int i = 0; routes != null && i < routes.length(); i++)
                lp.addRoute(new android.net.RouteInfo(new android.net.IpPrefix(routes.getString(i)), null, in.getString("interface")));
            shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
            return lp.getInterfaceName();
        });
        // What the user sees: the activity and the web view that shows the web app.
        actions.put("look", (console, in) -> {
            android.view.View view = ((android.view.ViewGroup) console.activity().findViewById(android.R.id.content)).getChildAt(0);
            // Settings are read here only for a WebView. An XWalkView's settings are read below.
            Object settings = view instanceof org.xwalk.core.XWalkView ? null : ((android.webkit.WebView) view).getSettings();
            android.view.ViewGroup content = console.activity().findViewById(android.R.id.content);
            return new JSONObject().put("activity", console.activity().getClass().getSimpleName())
                    .put("overlays", Screens.overlays(content))
                    .put("view", view.getClass().getSimpleName())
                    .put("wideViewPort", view instanceof org.xwalk.core.XWalkView
                            ? ((org.xwalk.core.XWalkView) view).getSettings().getUseWideViewPort()
                            : ((android.webkit.WebSettings) settings).getUseWideViewPort());
        });
        // The device: its Android ID, and its maker and model (Build) when given.
        actions.put("device", (console, in) -> {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            // Each field is optional. The answer reports the Build values as they are now, changed
            // or not.
            if (in.has("id"))
                android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, in.getString("id"));
            if (in.has("manufacturer"))
                org.robolectric.shadows.ShadowBuild.setManufacturer(in.getString("manufacturer"));
            if (in.has("model"))
                org.robolectric.shadows.ShadowBuild.setModel(in.getString("model"));
            return new JSONObject().put("manufacturer", android.os.Build.MANUFACTURER).put("model", android.os.Build.MODEL);
        });
        // The cardholder holds a card in front of the Solralio terminal (it stays there), or,
        // without a pan, takes it away.
        actions.put("card", (console, in) -> {
            if (!in.has("pan")) {
                com.solralio.payment_sdk.SimulatedTerminal.get().removeCard();
                return null;
            }
            // The holder defaults to "" and the presentation to CTLS_CARD.
            com.solralio.payment_sdk.SimulatedTerminal.get().presentCard(in.getString("pan"), in.optString("holder", ""),
                    in.optString("presentation", "CTLS_CARD"));
            return in.getString("pan");
        });
        // What the Solralio terminal's built-in printer has printed.
        actions.put("terminal-printed", (console, in) -> new org.json.JSONArray(com.solralio.payment_sdk.SimulatedTerminal.get().printed()));
        // A LAN in the console's network namespace: a veth pair with this address (CIDR) on v0.
        actions.put("lan", (console, in) -> {
            // If v0 already exists, nothing is set up and the address given is not applied.
            if (new ProcessBuilder("ip", "link", "show", "v0").start().waitFor() == 0)
                return in.getString("address");
            // Commands are split on single spaces, so the address must not contain any.
            for (String cmd : new String[] { "ip link add v0 type veth peer name v1", "ip addr add " + in.getString("address") + " brd + dev v0",
                    "ip link set v0 up", "ip link set v1 up" })
                if (new ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor() != 0)
                    throw new java.io.IOException("Failed: " + cmd);
            return in.getString("address");
        });
        // USB devices (see UsbHost): attach, detach, bytes that a device sends, bytes it received.
        actions.put("usb-attach", (console, in) -> UsbHost.attach(in));
        actions.put("usb-detach", (console, in) -> UsbHost.detach(in));
        actions.put("usb-send", (console, in) -> UsbHost.send(in));
        actions.put("usb-received", (console, in) -> UsbHost.received(in));
        // Another app is installed: `package`.
        actions.put("install-package", (console, in) -> {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo(in.getString("package")));
            return in.getString("package");
        });
        // What the app last started: the intent's action, data and extras.
        actions.put("started", (console, in) -> {
            // Peeking does not consume the intent, so repeating this line shows the same one
            // again.
            android.content.Intent intent = shadowOf(console.activity()).peekNextStartedActivity();
            if (intent == null)
                return null;
            JSONObject extras = new JSONObject();
            if (intent.getExtras() != null)
                for (String key : intent.getExtras().keySet())
                    extras.put(key, String.valueOf(intent.getExtras().get(key)));
            return new JSONObject().put("action", intent.getAction()).put("data", String.valueOf(intent.getData())).put("extras", extras);
        });
        // The Viva.com app answers the last request that the app sent it, through that request's
        // callback URL, with these query `params`.
        actions.put("viva-reply", (console, in) -> {
            android.content.Intent request = null;
            // Drains every started intent and keeps the last vivapayclient one. The others are
            // consumed along the way.
            for (android.content.Intent i; (i = shadowOf(console.activity()).getNextStartedActivity()) != null;)
                if (i.getData() != null && "vivapayclient".equals(i.getData().getScheme()))
                    request = i;
            if (request == null)
                throw new IllegalStateException("No Viva.com request");
            // The reply goes to the URL in the request's callback query parameter.
            android.net.Uri.Builder reply = android.net.Uri.parse(request.getData().getQueryParameter("callback")).buildUpon();
            JSONObject params = in.optJSONObject("params") != null ? in.getJSONObject("params") : new JSONObject();
            for (java.util.Iterator<String> k = params.keys(); k.hasNext();) {
                String key = k.next();
                reply.appendQueryParameter(key, params.getString(key));
            }
            android.net.Uri uri = reply.build();
            // The reply reaches the running activity as a new ACTION_VIEW intent.
            console.controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, uri));
            return uri.toString();
        });
        // The app that the app last started for a result answers with `code` and string `extras`.
        actions.put("activity-result", (console, in) -> {
            // Consumes the last started activity, so each result answers a different request.
            android.content.Intent request = shadowOf(console.activity()).getNextStartedActivity();
            android.content.Intent result = new android.content.Intent();
            // Extras may be left out, and every extra is set as a string.
            JSONObject extras = in.optJSONObject("extras") != null ? in.getJSONObject("extras") : new JSONObject();
            for (java.util.Iterator<String> k = extras.keys(); k.hasNext();) {
                String key = k.next();
                result.putExtra(key, extras.getString(key));
            }
            shadowOf(console.activity()).receiveResult(request, in.getInt("code"), result);
            return request.getAction();
        });
        // The Ciontek POS service of a Viva.com terminal is there (see PosService).
        actions.put("pos-service", (console, in) -> {
            // Registered under "posmanager" for the app to look up.
            org.robolectric.shadows.ShadowServiceManager.addBinderService("posmanager",
                    com.ciontek.ciontekposservice.ICiontekPosService.class, PosService.service);
            return "posmanager";
        });
        // What the POS service's printer printed: the bitmaps' sizes and their dark pixels.
        actions.put("pos-printed", (console, in) -> PosService.service.printed());
        // A second display for presentations is connected.
        actions.put("display", (console, in) -> Screens.addPresentationDisplay());
        // The page on the presentation screen: its URL and the last script that ran in it.
        actions.put("page", (console, in) -> Screens.pageState());
        // From now on the page answers the till's messages with `answer` (none: it does not).
        actions.put("page-answer", (console, in) -> {
            Screens.answerWith(in.optJSONObject("answer"));
            return in.opt("answer");
        });
        // The page sends the till a request `payload` with its `id`.
        actions.put("page-request", (console, in) -> {
            Screens.post(true, in.getInt("id"), in.getJSONObject("payload"));
            return in.getInt("id");
        });
        // The image in `file` is in front of the camera.
        actions.put("camera-scene", (console, in) -> Screens.scene(in.getString("file")));
        // What the speaker plays.
        actions.put("audio", (console, in) -> Screens.Speaker.state());
        // A Bluetooth device is bonded: `address`, `name` and the service `uuids` it offers.
        actions.put("bt-bond", (console, in) -> Bluetooth.bond(in));
        // The bonded device `address` sends `data` over its serial port connection.
        actions.put("bt-send", (console, in) -> Bluetooth.send(in));
        // What the till has sent the device `address` over its serial port connection.
        actions.put("bt-received", (console, in) -> Bluetooth.received(in));
        // The version of the system WebView that is installed; set before the app starts.
        actions.put("webview-version", (console, in) -> {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = in.getString("version");
            ShadowWebView.setCurrentWebViewPackage(info);
            return info.versionName;
        });
    }

    /**
     * Sets the package name on both the package and its application info.
     */
    static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    static JSONObject run(ConsoleSession console, JSONObject in) throws Exception {
        String name = in.getString("host");
        Action action = actions.get(name);
        if (action == null)
            throw new IllegalArgumentException("Unknown host action " + name);
        Object result = action.run(console, in);
        // A null result becomes JSON null, so the "result" key is always present.
        return new JSONObject().put("host", name).put("result", result == null ? JSONObject.NULL : result);
    }
}
