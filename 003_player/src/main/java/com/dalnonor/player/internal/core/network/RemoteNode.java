package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.network.IRemoteNetworkNode;
import com.dalnonor.player.internal.core.media.RemoteMediaList;

import java.util.HashSet;
import java.util.UUID;

/***************************************************************************************
 * RemoteNode is a proxy to a real remote node.
 **************************************************************************************/
public class RemoteNode extends Node implements IRemoteNetworkNode {

  /************************************************************************************
   * Instance variables
   ***********************************************************************************/

  private byte[] fIp;
  private int fPort;
  private Connection fConnection;
  /**
   * Created once per node and never replaced, so getScoreBoard always returns the same list
   * instance.
   */
  private final RemoteMediaList fMediaList;
  /**
   * Starts true in the constructor; only setReachable changes it.
   */
  private boolean fIsReachable;
  private int fUploadPort;

  /**
   * Guarded by synchronizing on the set itself; every neighbor method below takes that lock.
   */
  private final HashSet<UUID> fNeighbors = new HashSet<UUID>(); // the set of neighbor
  // UUIDs

  /************************************************************************************
   * RemoteNode Constructor: Constructor for proxy to a network node with specified UUID.
   * 
   * @param uuid
   *          is the remote nodes UUID
   * @param client
   *          is the client the remote media list belongs to
   ***********************************************************************************/
  public RemoteNode(UUID uuid, Client client) {
    super(uuid);
    fMediaList = new RemoteMediaList(client);
    // A new proxy counts as reachable until told otherwise.
    fIsReachable = true;
  }

  /************************************************************************************
   * setAddress: Sets the address of the remote node based on the parameters.
   * 
   * @param ip
   *          is the remote node's IP
   * @param port
   *          is the remote node's port
   * @param uploadPort
   *          is the port for uploading
   ***********************************************************************************/
  public void setAddress(byte[] ip, int port, int uploadPort) {
    // The array is stored as given, not copied, so getIp hands out this same array. It stays null
    // until setAddress is called.
    fIp = ip;
    fPort = port;
    fUploadPort = uploadPort;
  }

  /************************************************************************************
   * getIp: Returns the Remote IP address.
   * 
   * @return the IP as a byte array
   ***********************************************************************************/
  @Override
  public byte[] getIp() {
    return fIp;
  }

  /************************************************************************************
   * getPort: Returns the Remote Port.
   * 
   * @return the port
   ***********************************************************************************/
  @Override
  public int getPort() {
    return fPort;
  }

  /************************************************************************************
   * setConnection: Sets the current connection state which may be active or not active,
   * depending on whether a connection was created
   * 
   * @param connection
   *          is the active connection to a remote node
   ***********************************************************************************/
  public void setConnection(Connection connection) {
    // A null connection means no connection to this node; SpiderStrategy relies on that to pick
    // nodes to connect.
    fConnection = connection;
  }

  /************************************************************************************
   * getConnection: Returns the active connection, if any, made earlier to the remote
   * node.
   * 
   * @return the active connection
   ***********************************************************************************/
  public Connection getConnection() {
    return fConnection;
  }

  /************************************************************************************
   * getScoreBoard: Returns the media list of the remote node.
   * 
   * @return the complete remote list
   ***********************************************************************************/
  @Override
  public RemoteMediaList getScoreBoard() {
    return fMediaList;
  }

  /************************************************************************************
   * setReachable: Sets the reachable state of the node.
   * 
   * @param isReachable
   *          is the state of the node
   ***********************************************************************************/
  public void setReachable(boolean isReachable) {
    fIsReachable = isReachable;
  }

  /************************************************************************************
   * isReachable: Returns whether this node is currently reachable or not.
   * 
   * @return the current reachable state.
   ***********************************************************************************/
  public boolean isReachable() {
    return fIsReachable;
  }

  /************************************************************************************
   * getUploadPort: Returns the upload port of the Remote node.
   * 
   * @return the current upload port
   ***********************************************************************************/
  @Override
  public int getUploadPort() {
    return fUploadPort;
  }

  // Adds a neighbor to this node.
  public void addNeighbor(UUID uuid) {
    // Null is rejected here, so the set never holds null, and removeNeighbor or hasNeighbor with
    // null simply do nothing or return false.
    if (uuid == null) {
      throw new IllegalArgumentException("UUID is null");
    }
    synchronized (fNeighbors) {
      // Adding a UUID that is already present leaves the set unchanged.
      fNeighbors.add(uuid);
    }
  }

  /************************************************************************************
   * removeNeighbor: Removes a neighbor node list by its UUID.
   * 
   * @param uuid
   *          is the identifier of the neighbor node
   ***********************************************************************************/
  public void removeNeighbor(UUID uuid) {
    synchronized (fNeighbors) {
      fNeighbors.remove(uuid);
    }
  }

  /***************************************************************************
   * hasNeighbor: Returns true if the neighbor is in the list identified by UUID
   * 
   * @param uuid
   *          is the identifier of the neighbor node
   * @return true if the neighbor exists and false otherwise
   **************************************************************************/
  public boolean hasNeighbor(UUID uuid) {
    synchronized (fNeighbors) {
      return fNeighbors.contains(uuid);
    }
  }

  // Clears all neighbors from this node.
  public void clearNeighbors() {
    synchronized (fNeighbors) {
      fNeighbors.clear();
    }
  }

  // Returns the number of neighbors of this node.
  public int getNeighborsCount() {
    synchronized (fNeighbors) {
      return fNeighbors.size();
    }
  }

  // Returns the neighboring UUIDs for this node.
  public UUID[] getNeighbors() {
    synchronized (fNeighbors) {
      // Returns a snapshot taken under the lock; later changes to the set do not show up in the
      // array, and changing the array does not touch the set.
      return fNeighbors.toArray(new UUID[fNeighbors.size()]);
    }
  }
}
