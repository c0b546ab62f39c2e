package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/***************************************************************************************
 * Server is the base class for handling of Server such as threading and connection .
 **************************************************************************************/
public class Server {
  /************************************************************************************
   * Server Thread
   ***********************************************************************************/
  private class ServerThread extends Thread {
    private volatile boolean fStop;

    /**********************************************************************************
     * setStop: Sets the stop flag depending on the given state. If true it flags the
     * server thread to stop.
     * 
     * @param stop
     *          is true or false depending on the state
     *********************************************************************************/
    public void setStop(boolean stop) {
      fStop = stop;
    }

    /**********************************************************************************
     * run: Overridden thread method to handle the threading operations associated with
     * the server.
     *********************************************************************************/
    @Override
    public void run() {

      // Opened on this thread so a bind failure only ends this thread and is logged.
      ServerSocket ss = null;

      // Create a ServerSocket for the server to accept on the port.
      try {
        ss = new ServerSocket(fPort); // here the socket is created
      } catch (IOException e) {
        CorePlugin.log(e);
        // On a bind failure, neither serverStart nor serverStop is sent to the network.
        return;
      }

      // Notify network that we started to accept connections.
      fNetwork.serverStart(fPort);

      // While the stop flag is not set:
      while (fStop == false) {
        try {

          // Wait for a client connection.
          Socket client = ss.accept();

          // Dispatch connection if the stop flag is still not set.
          if (fStop == false) {
            internalAcceptConnection(client);
          }
        } catch (IOException e) {
          CorePlugin.log(e);

          try {
            ss.close();
          } catch (IOException e1) {
            CorePlugin.log(e1);
          }
          // the closed socket accepts no more connections
          break;
        }
      }

      // Close the socket
      try {
        ss.close();
      } catch (IOException e) {
        CorePlugin.log(e);
      }

      // Notify network that we no longer accept connections.
      fNetwork.serverStop(fPort);
    }
  }

  /************************************************************************************
   * Constants
   ***********************************************************************************/

  // The maximum number of concurrent incoming connections.
  private static final int MAX_CONNECTION = 200;

  // The network this server serves.
  private final Network fNetwork;

  // The port of the server.
  private final int fPort;

  // The server thread of this server.
  private ServerThread fServerThread;

  /************************************************************************************
   * Server: Constructs an instance of the Server service called back by the network.
   * 
   * @param port
   *          is the port to start receiving connections
   * @param network
   *          is the instance of the network associated with this server.
   ***********************************************************************************/
  public Server(int port, Network network) {
    fPort = port;
    fNetwork = network;
  }

  /************************************************************************************
   * stop: Stops the server. The server must be running.
   ***********************************************************************************/
  public void stop() {
    if (fServerThread == null) {
      // The server must be running; after stop returns, start may be called again because the
      // thread is cleared below.
      throw new IllegalArgumentException("Server is not running");
    }

    // Set the stop flag.
    fServerThread.setStop(true);

    // Connect to the localhost to wake up the accepting thread so it sees the stop flag.
    try {
      // accept() blocks until a client arrives, so without this self-connection the thread would
      // not see the stop flag until the next real client.
      Connection pingConnection = new MessageConnection(InetAddress.getByName("localhost"), fPort,
          fNetwork);
      try {
        pingConnection.open();

        // The wake-up connection sends a disconnect so it does not stay open as a normal session.
        pingConnection.send(Message.DisconnectMessage.create());
      } finally {
        pingConnection.close();
      }
    } catch (UnknownHostException e) {
      // Ignored.
    } catch (IOException e) {

      // Handle the exception.
      CorePlugin.log(e);

      // notify network that we no longer accept connections.
      fNetwork.serverStop(fPort);
    }
    // Set the thread to be null.
    fServerThread = null;
  } // end stop()

  /************************************************************************************
   * start: Starts the server. The server should not be running.
   ***********************************************************************************/
  public void start() {
    if (fServerThread != null) {
      throw new IllegalArgumentException("Server is already running");
    }
    // Allocate a new server thread for the server.
    fServerThread = new ServerThread();

    // And start it.
    fServerThread.start();
  } // end start()

  /************************************************************************************
   * internalAcceptConnection: Accepts the connection from the client, unless there are
   * already too many connections.
   * 
   * @param client
   *          is the socket of the accepted client
   ***********************************************************************************/
  private void internalAcceptConnection(Socket client) {
    // If there are too many connections, then the new connection is closed.
    int connectionCount = fNetwork.getConnectionCount();
    Trace.trace(Trace.TRACE_CONNECTIONS, connectionCount + " connections: "
        + "About to add connection from " + client.getInetAddress().toString());
    // A new socket is closed only when the current count is strictly above MAX_CONNECTION; a count
    // equal to 200 still admits it.
    if (connectionCount > MAX_CONNECTION) {
      CorePlugin.logInfo("Too many concurrent connections, stop accepting!");
      try {
        client.close();
      } catch (IOException e) {
        CorePlugin.log(e);
      }
      return;
    }

    // Overridden by subclasses such as UploadServer to choose the connection type.
    acceptConnection(client);
  }

  /************************************************************************************
   * acceptConnection: Accepts a connection from the client
   * 
   * @param client
   *          is the socket of the accepted client
   ***********************************************************************************/
  protected void acceptConnection(Socket client) {

    // An instance of connection
    Connection connection = new MessageConnection(client, fNetwork);
    // open the connection.
    try {
      connection.open();
    } catch (IOException e) {
      // If it cannot be opened, then ignore the error and close
      connection.close();
    }
  } // end acceptConnection()

} // end Server class
