package com.dalnonor.player.internal.core.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/***************************************************************************************
 * SpiderStrategy is an algorithm to link to as many nodes as possible and collect the
 * information about all currently connected nodes.
 **************************************************************************************/
public abstract class SpiderStrategy extends ConnectStrategy {

  /**
   * Pairs a connected node with the iteration in which it was first seen, so it can be released
   * after a hold period.
   */
  private final class NodeStamp {
    private NodeStamp(RemoteNode node, int timeStamp) {
      this.node = node;
      this.timeStamp = timeStamp;
    }

    public RemoteNode node;
    public int timeStamp;
  }

  private final HashSet<UUID> fNodesAboutToConnect = new HashSet<UUID>();
  private final HashSet<UUID> fKnownNodes = new HashSet<UUID>();
  private final LinkedList<NodeStamp> fIncomingNodes = new LinkedList<NodeStamp>();
  /**
   * Counts calls to getNodesToConnect in the current round; 0 means a new round starts on the next
   * call.
   */
  private int fTimeStamp = 0;
  private boolean fStopped = false;

  private static final int NUMBER_OF_HOLD_ITERATIONS = 10;

  /************************************************************************************
   * startCollecting: Called when a new collection round starts.
   * 
   * @param client
   *          is the client to bind to
   ***********************************************************************************/
  protected abstract void startCollecting(Client client);

  /************************************************************************************
   * addNode: Adds a node to the collected nodes.
   * 
   * @param node
   *          is a generic network node
   ***********************************************************************************/
  protected abstract void addNode(Node node);

  /************************************************************************************
   * endCollecting: Called when the collection round ends.
   ***********************************************************************************/
  protected abstract void endCollecting();

  /************************************************************************************
   * getNodesToConnect: Returns a list of nodes that the strategy would like to connect
   * to. This list typically includes a subset of all known nodes.
   * 
   * @param client
   *          is the client to bind to
   * @return a list of remote nodes to connect to
   ***********************************************************************************/
  @Override
  public Node[] getNodesToConnect(Client client) {
    // A new round begins: the subclass is told first, and stop() reports false again.
    if (fTimeStamp == 0) {
      startCollecting(client);
      fStopped = false;
    }

    ArrayList<RemoteNode> result = new ArrayList<RemoteNode>();

    // The remote nodes we already know about this client
    //
    RemoteNode[] knownNodes = client.getNetwork().getKnownNodes();
    for (int i = 0; i < knownNodes.length; i++) {
      RemoteNode node = knownNodes[i];
      // A node without a connection is offered once per round: it is skipped while a connect is
      // pending or after it was already seen connected.
      if (node.getConnection() == null) {
        if (fNodesAboutToConnect.contains(node.getUUID()) == false
            && fKnownNodes.contains(node.getUUID()) == false) {
          fNodesAboutToConnect.add(node.getUUID());
          result.add(node);
        }
      } else {
        // Once connected, the node is no longer pending and is recorded and passed to addNode only
        // once per round.
        fNodesAboutToConnect.remove(node.getUUID());
        if (fKnownNodes.contains(node.getUUID()) == false) {
          fKnownNodes.add(node.getUUID());
          fIncomingNodes.add(new NodeStamp(node, fTimeStamp));

          // Add the node
          addNode(node);
        }
      }
    }
    fTimeStamp++;
    return result.toArray(new RemoteNode[result.size()]);
  }

  /************************************************************************************
   * getNodesToDisconnect: Returns a list of nodes that the strategy would like to
   * disconnect. This list will typically consist of already connected nodes.
   * 
   * @param client
   *          is the client to bind to
   * @return a list of remote nodes to disconnect from
   ***********************************************************************************/
  @Override
  public Node[] getNodesToDisconnect(Client client) {
    HashSet<RemoteNode> result = new HashSet<RemoteNode>();
    Iterator<NodeStamp> iterator = fIncomingNodes.iterator();
    while (iterator.hasNext()) {
      NodeStamp nodeStamp = iterator.next();
      // A node is held for more than NUMBER_OF_HOLD_ITERATIONS calls: stamped at 3, it is released
      // once the count reaches 14.
      if (fTimeStamp - nodeStamp.timeStamp > NUMBER_OF_HOLD_ITERATIONS) {
        result.add(nodeStamp.node);
        iterator.remove();
      }
    }

    // The round ends only when no node is held and at least six iterations have passed (10 / 2 = 5
    // in integer division).
    if (fIncomingNodes.size() == 0 && fTimeStamp > NUMBER_OF_HOLD_ITERATIONS / 2) {
      // No more incoming nodes: the collection round is over.

      Node[] knownNodes = client.getNetwork().getKnownNodes();
      for (int i = 0; i < knownNodes.length; i++) {
        if (fKnownNodes.contains(knownNodes[i].getUUID()) == false) {
          // Known nodes that never connected during the round are still added before the round is
          // closed.
          addNode(knownNodes[i]);
        }
      }
      endCollecting();

      fKnownNodes.clear();
      fNodesAboutToConnect.clear();
      // Resetting to 0 makes the next getNodesToConnect start a new round.
      fTimeStamp = 0;
      fStopped = true;

      // Disconnect all connected nodes
      RemoteNode[] connectedNodes = client.getNetwork().getConnectedNodes();
      for (int i = 0; i < connectedNodes.length; i++) {
        // The result is a set, so a node that both expired above and is still connected is
        // returned only once.
        result.add(connectedNodes[i]);
      }
    }
    return result.toArray(new RemoteNode[result.size()]);
  }

  /************************************************************************************
   * getNodesToScan: Returns a list of nodes that the strategy would like to scan.
   * 
   * @param client
   *          is the client to bind to
   * @return a list of remote nodes to scan for
   ***********************************************************************************/
  @Override
  public RemoteNode[] getNodesToScan(Client client) {
    // This strategy never asks for scans.
    return new RemoteNode[0];
  }

  /************************************************************************************
   * stop: Returns whether the last collection round has finished.
   ***********************************************************************************/
  @Override
  public boolean stop() {
    // True from the end of a round until the next getNodesToConnect call starts a new one.
    return fStopped;
  }
}
