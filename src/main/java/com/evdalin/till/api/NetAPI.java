/*
 * Reports the device's network configuration, runs single pings, and relays TCP client connections
 * for the web layer. getNetInfo merges interface details from NetworkInterface with DNS servers
 * and routes from ConnectivityManager on API 23 and later. When that step finds no servers or no
 * routes, it falls back to the getprop command and /proc/net/route. ping and isReachable run the
 * system ping command and parse its last output line. The tcp* methods delegate to one
 * TCPClientHandler created in load(); connections are named by integer ids and bytes travel as
 * Base64 strings.
 */
package com.evdalin.till.api;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;
import com.evdalin.till.TCPClientHandler;
import com.evdalin.util.Base64;
import com.evdalin.util.ByteUtils;
import com.evdalin.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativePlugin
public class NetAPI extends TillPlugin {
  @SuppressWarnings("unused")
  private static final Logger logger = LoggerFactory.getLogger(NetAPI.class);

  /**
   * Created in load(), so every tcp* method depends on load() having run first.
   */
  private TCPClientHandler tcpClientHandler;

  @Override
  public void load() {
    super.load();
    tcpClientHandler = new TCPClientHandler();
  }

  /**
   * Recurses into sub-interfaces through the same method. The canonical host name lookup can block
   * once per address.
   */
  private JSONArray interfaces(Enumeration<NetworkInterface> ife) throws JSONException, IOException {
    JSONArray ret = new JSONArray();
    while (ife.hasMoreElements()) {
      NetworkInterface i = ife.nextElement();
      JSONObject o = new JSONObject();
      JSONArray addrs = new JSONArray();
      for (InterfaceAddress ia : i.getInterfaceAddresses()) {
        JSONObject addr = new JSONObject();
        InetAddress a = ia.getAddress();
        addr.put("inet", a.getHostAddress());
        addr.put("netmask", toNetmask(ia));
        addr.put("name", a.getCanonicalHostName()); // Resolver query
        // getBroadcast returns null for IPv6 addresses, which is stored as JSON null.
        addr.put("broadcast", nonNull(toAddress(ia.getBroadcast()), JSONObject.NULL));
        addr.put("any-local", a.isAnyLocalAddress());
        addr.put("link-local", a.isLinkLocalAddress());
        addr.put("site-local", a.isSiteLocalAddress());
        addr.put("loopback", a.isLoopbackAddress());
        addr.put("multicast", a.isMulticastAddress());
        addrs.put(addr);
      }
      o.put("id", i.getName());
      o.put("name", i.getDisplayName());
      o.put("addresses", addrs);
      // Hardware address bytes are written as hex joined by ':'; interfaces without one get JSON
      // null.
      o.put("mac", i.getHardwareAddress() != null ? ByteUtils.binToHex(i.getHardwareAddress(), ':') : JSONObject.NULL);
      o.put("loopback", i.isLoopback());
      o.put("mtu", i.getMTU());
      o.put("multicast", i.supportsMulticast());
      o.put("point-to-point", i.isPointToPoint());
      o.put("up", i.isUp());
      o.put("virtual", i.isVirtual());
      o.put("sub-interfaces", interfaces(i.getSubInterfaces()));
      ret.put(o);
    }
    return ret;
  }

  /**
   * Runtime.exec splits the command on whitespace. SequenceInputStream reads stdout to its end
   * before stderr, so error lines come after every output line.
   */
  private static String[] exec(String command) throws IOException {
    Process p = Runtime.getRuntime().exec(command);
    ArrayList<String> output = new ArrayList<>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(new SequenceInputStream(p.getInputStream(),
        p.getErrorStream())));
    for (String line = reader.readLine();; line = reader.readLine()) {
      if (line == null) break;
      output.add(line);
    }
    // Closes the process's streams.
    p.destroy();
    return output.toArray(new String[output.size()]);
  }

  /**
   * /proc/net/route writes addresses as little-endian hex, so the bytes are reversed: "0100A8C0"
   * becomes C0 A8 00 01, which is 192.168.0.1. The byte count must be 4 or 16, or getByAddress
   * throws.
   */
  private InetAddress leHexToInetAddress(String e) throws IOException {
    byte[] b = ByteUtils.hexToBin(e);
    for (int i = 0; i < b.length / 2; i++) {
      // Reverse
      byte t = b[i];
      b[i] = b[b.length - 1 - i];
      b[b.length - 1 - i] = t;
    }

    return InetAddress.getByAddress(b);
  }

  private String toAddress(InetAddress a) {
    return a != null ? a.getHostAddress() : null;
  }

  private String toNetmask(InetAddress a, int bits) throws UnknownHostException {
    byte[] b = new byte[a.getAddress().length];
    for (int i = 0; i < bits; i++) {
      b[i >> 3] |= 128 >> (i & 7);
    }
    return InetAddress.getByAddress(b).getHostAddress();
  }

  private String toNetmask(InterfaceAddress ia) throws UnknownHostException {
    return toNetmask(ia.getAddress(), ia.getNetworkPrefixLength());
  }

  private String toNetmask(IpPrefix ia) throws UnknownHostException {
    return toNetmask(ia.getAddress(), ia.getPrefixLength());
  }

  /**
   * Only connected networks add DNS servers and routes, and entries repeated across networks are
   * kept.
   */
  public JSONObject getNetInfo(JSONArray args, PluginCall callbackContext) throws JSONException, IOException {
    JSONObject result = new JSONObject();
    JSONArray nameservers = new JSONArray();
    JSONArray routes = new JSONArray();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ConnectivityManager cm = ctx().getSystemService(ConnectivityManager.class);
      for (Network n : cm.getAllNetworks()) {
        NetworkInfo ni = cm.getNetworkInfo(n);
        LinkProperties lp = cm.getLinkProperties(n);
        if (ni.isConnected()) {
          for (InetAddress a : lp.getDnsServers()) {
            nameservers.put(a.getHostAddress());
          }
          for (RouteInfo r : lp.getRoutes()) {
            IpPrefix d = r.getDestination();
            routes.put(new JSONObject()
                .put("interface", nonNull(r.getInterface(), ""))
                .put("address", nonNull(toAddress(d.getAddress()), JSONObject.NULL))
                .put("gateway", nonNull(toAddress(r.getGateway()), JSONObject.NULL))
                .put("netmask", toNetmask(d)));
          }
        }
      }
    }

    // The fallbacks also cover API levels below M, where both arrays stay empty.
    if (nameservers.length() == 0) {
      nameservers = getLegacyNameservers();
    }
    if (routes.length() == 0) {
      routes = getLegacyRoutes();
    }

    result.put("interfaces", interfaces(NetworkInterface.getNetworkInterfaces()));
    result.put("nameservers", nameservers);
    result.put("routes", routes);
    return result;
  }

  /**
   * Reads net.dns1 through net.dns7 in order and stops at the first property that does not print
   * exactly one non-empty line.
   */
  private JSONArray getLegacyNameservers() throws IOException {
    JSONArray ret = new JSONArray();
    for (int i = 1; i < 8; i++) {
      String[] r = exec("getprop net.dns" + i);
      if (r.length == 1 && !r[0].isEmpty()) {
        ret.put(r[0]);
      }
      else {
        break;
      }
    }
    return ret;
  }

  private JSONArray getLegacyRoutes() throws IOException, JSONException {
    JSONArray routes = null;
    String[] lines = exec("cat /proc/net/route");
    for (String line : lines) {
      // The null check doubles as a first-line flag, so the array is created only once the header
      // has been read; an empty output returns an empty array.
      if (routes == null) {
        // Ignore the header line
        routes = new JSONArray();
      }
      else {
        // Format: Name Destination Gateway Flags RefCnt Use Metric Mask    MTU Window IRTT
        JSONObject route = new JSONObject();
        String[] fields = line.split("\\s+");
        route.put("interface", fields[0]);
        route.put("address", leHexToInetAddress(fields[1]).getHostAddress());
        route.put("gateway", leHexToInetAddress(fields[2]).getHostAddress());
        // Field 7 is the Mask column in the format shown above.
        route.put("netmask", leHexToInetAddress(fields[7]).getHostAddress());
        routes.put(route);
      }
    }
    return routes != null ? routes : new JSONArray();
  }

  public JSONObject ping(JSONArray args, PluginCall callbackContext) throws JSONException, IOException, PluginException {
    String address = args.getString(0);
    int timeout = args.getInt(1);
    return pingHost(address, timeout);
  }

  /**
   * Rounds the millisecond timeout up to whole seconds for -w: 1500 becomes 2, 1000 becomes 1 and
   * 0 becomes 0.
   */
  private static JSONObject pingHost(String address, int timeout) throws JSONException, IOException, PluginException {
    JSONObject result = new JSONObject();
    // The host must stay a single argument and must not be read as an option
    if (address != null && (address.startsWith("-") || address.matches("(?s).*\\s.*"))) {
      throw new PluginException("net", "ping", "Invalid host", null);
    }
    String[] r = exec(String.format(Locale.ROOT, "ping -c 1 -w %d %s", (timeout + 999) / 1000, address));
    // Zero or one output line counts as an error. A line such as "ping: unknown host x" becomes
    // "Unknown host x" by uppercasing the character at index 6.
    if (r.length <= 1) {
      String message = r.length == 0 ? "No ping result" : r[0];
      if (message.startsWith("ping: ") && message.length() > 7) {
        message = message.substring(6, 7).toUpperCase(Locale.ENGLISH) + message.substring(7);
      }
      throw new PluginException("net", "ping", message, null);
    }
    if (r.length > 1) {
      String s = r[r.length - 1];
      if (s.startsWith("rtt min/avg/max/mdev ")) {
        result.put("success", true);
        // Splitting "rtt min/avg/max/mdev = 0.1/0.2/0.3/0.0 ms" on "/" puts "0.3" at index 5,
        // which is the max value.
        result.put("time", Double.valueOf(s.split("/")[5]));
      }
      else if (!s.isEmpty()) {
        throw new PluginException("net", "ping", "Unexpected ping result", StringUtils.join(r, "\n"));
      }
      else {
        // An empty last line is read as no reply and reported with success false.
        result.put("success", false);
      }
    }
    return result;
  }

  public static boolean isReachable(String address, int timeout) {
    try {
      // A non-positive timeout counts as reachable without pinging, and any exception counts as
      // unreachable.
      return timeout <= 0 || pingHost(address, timeout).getBoolean("success");
    }
    catch (Exception e) {
      return false;
    }
  }

  public int tcpConnect(JSONArray args, PluginCall callbackContext) throws Exception {
    String address = args.getString(0);
    int port = args.getInt(1);
    int timeout = args.getInt(2);
    boolean insecure = args.getBoolean(3);

    try {
      // The handler's fourth argument is the negation of insecure; it returns the id used by the
      // other tcp* calls.
      return tcpClientHandler.connect(address, port, timeout, !insecure);
    }
    catch (IOException e) {
      throw new PluginException("tcp", "connect", e.getMessage(), null);
    }
  }

  public void tcpDisconnect(JSONArray args, PluginCall callbackContext) throws Exception {
    int id = args.getInt(0);

    tcpClientHandler.disconnect(id);
  }

  public void tcpSend(JSONArray args, PluginCall callbackContext) throws Exception {
    int id = args.getInt(0);
    String b64data = args.getString(1);

    try {
      // args[1] is decoded from Base64, and the raw bytes go to the connection named by args[0].
      byte[] data = Base64.decode(b64data);
      tcpClientHandler.send(id, data);
    }
    catch (IOException e) {
      throw new PluginException("tcp", "send", e.getMessage(), null);
    }
  }

  public String tcpRead(JSONArray args, PluginCall callbackContext) throws Exception {
    int id = args.getInt(0);
    int len = args.getInt(1);
    int timeout = args.getInt(2);

    try {
      // Reads up to len bytes within the timeout and encodes only the l bytes actually read; a
      // negative count is reported as "end-of-stream".
      byte[] data = new byte[len];
      int l = tcpClientHandler.read(id, data, data.length, timeout);
      if (l < 0) {
        throw new PluginException("tcp", "read", "end-of-stream", null);
      }
      return new String(Base64.encodeToByte(data, 0, l, false));
    }
    catch (SocketTimeoutException e) {
      throw new PluginException("tcp", "timeout", e.getMessage(), null);
    }
    catch (IOException e) {
      throw new PluginException("tcp", "read", e.getMessage(), null);
    }
  }

  /**
   * Returns v2 only when v1 is null; callers use it to substitute JSONObject.NULL or an empty
   * string.
   */
  private <T> T nonNull(T v1, T v2) {
    return v1 != null ? v1 : v2;
  }

}
