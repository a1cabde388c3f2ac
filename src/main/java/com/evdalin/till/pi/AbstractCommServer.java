package com.evdalin.till.pi;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Base for servers that talk to other BUneS devices over connections named by string IDs. Both
 * connect methods take a null connectionID as a request to pick a free one, so callers must use
 * the returned ID for later calls. Poll methods return null when nothing arrives within the
 * timeout. The requestID from a polled request is what pairs a later response with that request.
 * All timeouts are in milliseconds.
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
   * @param deviceID     the ID of the device to connect to
   * @param secure       true for a secure connection (using applicationID),
   *                     false for an insecure connection
   * @param connectionID the identifier of the connection (setting it to null
   *                     allows the method to assign a free identifier, which can be found in the return value)
   * @param applicationID the ID of the application to use in the connection
   * @return connectionID for the connection (may be assigned by this method if
   * the argument of the same name is null)
   */
  public abstract String connect(String deviceID, boolean secure, String connectionID, byte[] applicationID) throws IOException;

  /**
   * Connects to another BUneS device via TCP/IP.
   *
   * @param deviceID     the ID of the device to connect to
   * @param secure       if true requests a secure connection (using applicationID),
   *                     if false it requests an insecure connection
   * @param host         the host name or IP address of the other device
   * @param connectionID the identifier of the connection (setting it to null
   *                     allows the method to assign a free identifier, which can be found in the return value)
   * @param applicationID the ID of the application to use in the connection
   * @return connectionID for the connection (may be assigned by this method if
   * the argument of the same name is null)
   */
  public abstract String connectAsClient(String deviceID, boolean secure, String host, String connectionID, byte[] applicationID) throws IOException;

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
