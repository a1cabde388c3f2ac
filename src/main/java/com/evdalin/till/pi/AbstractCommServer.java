package com.evdalin.till.pi;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Base for servers that talk to other BUneS devices over connections named by string IDs. Both
 * connect methods return the connection's ID, which callers must use for later calls. Poll
 * methods return null when nothing arrives within the timeout. The requestID from a polled
 * request is what pairs a later response with that request. All timeouts are in milliseconds.
 */
public abstract class AbstractCommServer extends Comm {
  /**
   * The executor is handed straight to Comm; this class keeps no reference of its own.
   */
  protected AbstractCommServer(ExecutorService executor) { super(executor); }

  /**
   * Returns identifier of this BUneS device.
   *
   * @return BUnES device ID
   */
  public abstract String deviceID();

  /**
   * Connects to another BUneS device.
   *
   * @param dest         the address of the device to connect to
   * @param secure       true for a secure (TLS) connection,
   *                     false for an insecure connection
   * @param deviceID     the ID that the device must give
   * @param secret       the secret that both sides sign the connection with, or null for none
   * @return connectionID for the connection
   */
  public abstract String connect(String dest, boolean secure, String deviceID, byte[] secret) throws IOException;

  /**
   * Connects to another BUneS device via TCP/IP.
   *
   * @param dest         the host name or IP address of the other device
   * @param secure       if true requests a secure (TLS) connection,
   *                     if false it requests an insecure connection
   * @param cookie       the identifier of the connection, issued by the other device
   * @param deviceID     the ID that the other device must give
   * @param secret       the secret that both sides sign the connection with, or null for none
   * @return connectionID for the connection (the cookie)
   */
  public abstract String connectAsClient(String dest, boolean secure, String cookie, String deviceID, byte[] secret) throws IOException;

  /**
   * Disconnects from a BUneS device.
   *
   * @param connectionID the identifier of the connection to close
   */
  public abstract void disconnect(String connectionID) throws IOException;

  /**
   * Sends a message and returns a reply.
   *
   * @param connectionID the identifier of the connection to send on
   * @param msg          the message
   * @param timeout      timeout in ms
   * @return reply message
   */
  public abstract TLV sendMessage(String connectionID, TLV msg, int timeout) throws IOException;

  /**
   * Polls for requests.
   *
   * @param connectionID the identifier of the connection to poll
   * @param timeout      timeout in ms
   * @return a structure holding the polled information or null if no message
   * was polled in the specified timeout
   */
  public abstract AsyncRequest<TLV> pollRequest(String connectionID, int timeout) throws IOException;

  /**
   * Sends a response to a requests.
   *
   * @param connectionID the identifier of the connection to send on
   * @param requestID    received request identifier
   * @param message      response to the request
   */
  public abstract void sendResponse(String connectionID, int requestID, TLV message) throws IOException;

  /**
   * Sends a UDP message and returns a reply.
   *
   * @param msg           the message
   * @param timeout       timeout in ms
   * @return reply message
   */
  public abstract UDPMessage[] broadcastUDPMessage(TLV msg, int timeout) throws IOException;

  /**
   * Polls for UDP requests.
   *
   * @param timeout timeout in ms
   * @return a structure holding the polled information or null if no message
   * was polled in the specified timeout
   */
  public abstract AsyncRequest<UDPMessage> pollUDPRequest(int timeout) throws IOException;

  /**
   * Sends a response to a UDP requests.
   *
   * @param connectionID the identifier of the connection to send on
   * @param port         udp port to send to
   * @param requestID    received request identifier
   * @param message      response to the request
   */
  public abstract void sendUDPResponse(String connectionID, int port, int requestID, TLV message) throws IOException;
}
