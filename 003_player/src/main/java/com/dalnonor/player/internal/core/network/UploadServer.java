package com.dalnonor.player.internal.core.network;

import java.io.IOException;
import java.net.Socket;

/***************************************************************************************
 * UploadServer is an upload server that accepts incoming file transfer connection
 **************************************************************************************/
public class UploadServer extends Server{

  /************************************************************************************
   * Instance variables
   ***********************************************************************************/
  private final Network fNetwork;

  /************************************************************************************
   * UploadServer: Creates an upload server bound to the desired port
   * 
   * @param port
   *          is the port number
   * @param network
   *          is the network to serve
   ***********************************************************************************/
  public UploadServer(int port, Network network) {
    super(port, network);
    // A separate copy is kept because the field in Server is private.
    fNetwork = network;
  }

  /************************************************************************************
   * acceptConnection: Accepts a connection from the client 
   * 
   * @param client is a Socket class for managing the client connection
   ***********************************************************************************/
  @Override
  protected void acceptConnection(Socket client) {

    // Connections on the upload port are handled as DownloadConnection instead of the
    // MessageConnection used by Server.
    DownloadConnection connection = new DownloadConnection(client, fNetwork);
    try {
      // If opening fails, the socket is closed and no error is passed on.
      connection.open();
    } catch (IOException e) {
      // If it cannot open the connection, close the connection.
      connection.close();
    }
  }
}
