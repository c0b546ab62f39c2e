/*
 * Shows the client's peer network as a small animated graph inside a hover tooltip, or a one-line
 * notice when the client is not connected. Creating the content area builds a title and a canvas
 * and starts a background thread. That thread takes one snapshot of the network into a graph and
 * registers a paint listener on the UI thread. Then, for up to 50 steps, it sleeps 100 ms and
 * advances the spring layout and repaints, also on the UI thread. Hiding the tooltip sets the
 * thread's stop flag, which the thread checks before each step.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.NetOfTasteUtils;
import com.dalnonor.player.internal.core.network.RemoteNode;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.impl.SparseVertex;
import edu.uci.ics.jung.graph.impl.UndirectedSparseEdge;
import edu.uci.ics.jung.graph.impl.UndirectedSparseGraph;
import edu.uci.ics.jung.visualization.LayoutMutable;
import edu.uci.ics.jung.visualization.SpringLayout;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class ConnectionToolTip extends ToolTip {

	private final Client fClient;
	/**
	 * Thread started by the latest showing; it is cleared on hide so the next showing starts a
	 * fresh one.
	 */
	private UpdateThread fUpdateThread;
	
	/*
	 * Sparse vertex that remembers the id of the node it stands for.
	 */
	private static class NodeVertex extends SparseVertex {

		private final UUID fId;

		public NodeVertex(UUID id) {
			fId = id;
		}

		public UUID getId() {
			return fId;
		}
	}

	/**
	 * Owns the graph and layout for one showing of the tooltip; if never stopped, it ends on its
	 * own after about five seconds (50 steps of 100 ms).
	 */
	private final class UpdateThread extends Thread {

		/**
		 * Set by the tooltip's hide handler and read only between animation steps.
		 */
		private boolean fStopped;
		private final Canvas fCanvas;
		private final LayoutMutable fLayout;
		private final UndirectedSparseGraph fGraph;
		private final Client fClient;

		public UpdateThread(Client client, Canvas canvas) {
			fClient = client;
			fGraph = new UndirectedSparseGraph();
			fLayout = new SpringLayout(fGraph);
			fCanvas = canvas;
		}

		public void run() {
			// Maps node ids to vertices so each id gets exactly one vertex; the client itself is
			// the root.
			HashMap<UUID, NodeVertex> vertexMap = new HashMap<UUID, NodeVertex>();
			NodeVertex root = new NodeVertex(fClient.getUUID());
			vertexMap.put(fClient.getUUID(), root);
			fGraph.addVertex(root);
			RemoteNode[] connectedNodes = fClient.getNetwork()
				.getConnectedNodes();
			// First level: each directly connected node is linked to the root.
			for (RemoteNode connectedNode : connectedNodes) 
				addNodes(root, connectedNode.getUUID(), vertexMap, fGraph);
			// Second level: each connected node's neighbors are linked to that node. Ids already
			// placed, including the root and other connected nodes, get no extra edge, so the
			// graph stays a tree.
			for (RemoteNode connectedNode : connectedNodes) {
				UUID source = connectedNode.getUUID();
				RemoteNode neighbor = fClient.getNetwork()
					.getNode(source);
				// A connected node that the network can no longer resolve adds no neighbors.
				if (neighbor != null) {		
					for (UUID neighborId : neighbor.getNeighbors())
						addNodes(vertexMap.get(source), neighborId, vertexMap, fGraph);
				}
			}
			DisplayUtils.syncExec(new Runnable() {
				@Override
				public void run() {
					// The canvas is hinted at 150 by 100 pixels. A vertex at x 138 is drawn at 144
					// after the +6 offset, and its 5-pixel radius ends at 149, so positions inside
					// this area stay on the canvas.
					fLayout.initialize(new Dimension(138, 89));
				}
			});
			DisplayUtils.syncExec(new Runnable() {
				
				@Override
				public void run() {
					// By the time this runs the tooltip may already be hidden and its canvas
					// disposed.
					if (fCanvas.isDisposed())
						return;
					fCanvas.addPaintListener(new PaintListener() {
						
						@Override
						public void paintControl(PaintEvent e) {
							HashSet<UUID> drawn = new HashSet<UUID>();
							Set<UndirectedSparseEdge> edges = fGraph.getEdges();
							// Edges are painted before vertices so the node markers cover the line
							// ends.
							for (UndirectedSparseEdge edge : edges)
								UpdateThread.this.draw(edge, e.gc);							
							Set<NodeVertex> vertices = fGraph.getVertices();
							for (NodeVertex nodeVertex : vertices) {
								if (!drawn.contains(nodeVertex.getId()))
									UpdateThread.this.draw(nodeVertex, e.gc);								
							}
						}
					});
				}
			});
			int count = 0;
			while(!fStopped && count < 50) {
				++count;
				try {
					// An interrupt only cuts the pause short; the loop still runs until it is
					// stopped or 50 steps have passed.
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				} 
				// Positions are advanced on the UI thread, where the paint listener reads them,
				// just before the repaint.
				DisplayUtils.syncExec(new Runnable() {
					
					@Override
					public void run() {
						if (fCanvas.isDisposed())
							return;
						fLayout.advancePositions();
						fCanvas.redraw();
					}
				});				
			}
		}
		
		public void setStop(boolean stop) {
			fStopped = stop;
		}

		/**
		 * Adds a vertex and its connecting edge only for an id not yet in the map; a repeated id
		 * is ignored entirely, edge included.
		 */
		private void addNodes(NodeVertex source, UUID neighborId, HashMap<UUID, NodeVertex> sparseMap, UndirectedSparseGraph graph) {
			if (!sparseMap.containsKey(neighborId)) {
				NodeVertex target = new NodeVertex(neighborId);
				sparseMap.put(neighborId, target);
				graph.addVertex(target);
				UndirectedSparseEdge edge = new UndirectedSparseEdge(source, target);
				graph.addEdge(edge);
			}
		}

		private void draw(UndirectedSparseEdge edge, GC gc) {
			Vertex v1 = (Vertex) edge.getEndpoints().getFirst();
			// The +6 and +5 offsets match those used for vertices, so each line ends at the centre
			// of its marker.
			int sx = (int) Math.round(fLayout.getX(v1)) + 6;
			int sy = (int) Math.round(fLayout.getY(v1)) + 5;
			Vertex v2 = (Vertex) edge.getEndpoints().getSecond();
			int tx = (int) Math.round(fLayout.getX(v2)) + 6;
			int ty = (int) Math.round(fLayout.getY(v2)) + 5;
			gc.drawLine(sx, sy, tx, ty);
		}

		/**
		 * Draws the client as a blue rounded square and a node the network cannot resolve as a red
		 * outline circle. Any other node gets a shape filled with its distance colour: a circle if
		 * reachable, a square if not.
		 */
		private void draw(NodeVertex vertex, GC gc) {
			int sx = (int) Math.round(fLayout.getX(vertex)) + 6;
			int sy = (int) Math.round(fLayout.getY(vertex)) + 5;
			if (fClient.getUUID().equals(vertex.getId())) {
				gc.setBackground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_BLUE));
				gc.fillRoundRectangle(sx - 5, sy - 5, 10, 10, 3, 3);
			} else {
				RemoteNode node = fClient.getNetwork().getNode(vertex.getId());
				if (node == null) {
					gc.setForeground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_RED));
					gc.drawOval(sx - 5, sy - 5, 10, 10);
				} else {
					gc.setBackground(getColor(fClient, node));
					if (node.isReachable())
						gc.fillOval(sx - 5, sy - 5, 10, 10);
					else
						gc.fillRectangle(sx - 5, sy - 5, 10, 10);
				}
			}			
		}
		
		private Color getColor(Client client, RemoteNode node) {
			return getColor(NetOfTasteUtils.getDistance(client, node));
		}

		/**
		 * Picks the colour of the first upper bound the distance falls under: 15 gives dark green,
		 * 45 gives dark yellow, and 91 or more gives plain red.
		 */
		private Color getColor(int distance) {
			Display display = DisplayUtils.getDisplay();
			if (distance < 11)
				return display.getSystemColor(SWT.COLOR_GREEN);
			if (distance < 21)
				return display.getSystemColor(SWT.COLOR_DARK_GREEN);
			if (distance < 41)
				return display.getSystemColor(SWT.COLOR_YELLOW);
			if (distance < 51)
				return display.getSystemColor(SWT.COLOR_DARK_YELLOW);
			if (distance < 71)
				return display.getSystemColor(SWT.COLOR_MAGENTA);
			if (distance < 81)
				return display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
			if (distance < 91)
				return display.getSystemColor(SWT.COLOR_DARK_RED);
			return display.getSystemColor(SWT.COLOR_RED);
		}		
	}
	
	public ConnectionToolTip(Control parent, Client client) {
		super(parent);
		fClient = client;
	}
	
	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		// When not connected, only a label is shown, and its text says whether sharing is turned
		// off in the preferences.
		if (!fClient.isConnected()) {
			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			if (EvolutionPlayerPreferencesAccess.isEnabled("com.dalnonor.player.share"))
				label.setText("Not connected");
			else
				label.setText("Not connected: Sharing is disabled");
		} else {
			// Zero margins let the title and canvas reach the edges of the tooltip.
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			RemoteNode[] connectedNodes = fClient.getNetwork().getConnectedNodes();
			createTitle(composite, connectedNodes);
			Canvas canvas = new Canvas(composite, SWT.NONE);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = 150;
			data.heightHint = 100;
			canvas.setLayoutData(data);
			canvas.setBackground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			// A new thread is started for each showing; any earlier thread was told to stop when
			// its tooltip was hidden.
			fUpdateThread = new UpdateThread(fClient, canvas);
			fUpdateThread.start();
		}
		return composite;
	}

	private void createTitle(Composite composite, RemoteNode[] connectedNodes) {
		Composite titleComposite = new Composite(composite, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		titleComposite.setLayout(new GridLayout(1, false));
		final Label infoLabel = new Label(titleComposite, SWT.NONE);
		infoLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Exactly one node gets singular wording; any other count, zero included, uses the
		// formatted plural.
		if (connectedNodes.length == 1) 
			infoLabel.setText("Connected with 1 node:");
		else 
			infoLabel.setText(MessageFormat.format("Connected with {0} nodes:", connectedNodes.length));		
		
		// The separator goes into the outer composite, below the title composite, not inside it.
		Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	protected void afterHideToolTip(Event event) {
		super.afterHideToolTip(event);
		// Null when the tooltip showed the not-connected label, because no thread was started in
		// that case.
		if (fUpdateThread != null) {
			fUpdateThread.setStop(true);
			fUpdateThread = null;
		}
	}
}
