/*
 * Provides a status-line item that shows a connection icon and the core client's connection count,
 * and keeps both current from network listener callbacks. Clicking the icon opens an address
 * dialog when sharing is enabled, or the sharing preference page when it is not. Every connection
 * attempt here goes through connectToMother, which reads the start host and port from preferences,
 * so the dialog writes its values there first. The constructor starts a background thread that
 * retries every ten minutes while sharing is on and the client is disconnected, and fill makes a
 * first attempt when the widgets are created.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.network.INetwork;
import com.dalnonor.player.core.network.INetworkNode;
import com.dalnonor.player.core.network.IRemoteNetworkNode;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;

import java.io.IOException;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ConnectAction extends ContributionItem {

	/********************************************************************************
	 * Inner Classes
	 *******************************************************************************/

	private class ConnectDialog extends StatusDialog {

		/**
		 * Held as raw text so getStatus can report empty or non-numeric input; getPort parses it
		 * only when showConnectDialog reads the result after OK.
		 */
		private String fPort;
		private String fIp;
		private boolean fFirst;

		/**
		 * Both fields start from the saved start host and port, the same values connectToMother
		 * uses.
		 */
		public ConnectDialog(final Shell parent) {
			super(parent);
			setTitle("Connect to Node");
			fIp = EvolutionPlayerPreferencesAccess
					.getStringPreference("org.peerradio.preferences.start_host");
			fPort = String.valueOf(EvolutionPlayerPreferencesAccess
					.getIntegerPreference("org.peerradio.preferences.start_port"));
		}

		@Override
		protected int getShellStyle() {
			return super.getShellStyle() | SWT.RESIZE;
		}

		/**
		 * Two-column grid: a wrapping explanation spanning both columns, the address and port
		 * rows, then a right-aligned Reset button spanning both columns.
		 */
		@Override
		protected Control createDialogArea(final Composite parent) {

			final int numColumns = 2;

			final Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			composite.setLayout(new GridLayout(numColumns, false));

			final Label comment = new Label(composite, SWT.WRAP);
			comment.setText("Usualy your client should connect automaticaly. However you can also connect directly to a node if you know its address.\n\nType in the address and the port number of the node you would like to connect to:");
			GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
			gridData.horizontalSpan = numColumns;
			gridData.widthHint = convertWidthInCharsToPixels(50);
			comment.setLayoutData(gridData);

			final Label ip = new Label(composite, SWT.NONE);
			ip.setText("Address:");
			ip.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

			final Text ipText = new Text(composite, SWT.SINGLE | SWT.BORDER);
			gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
			gridData.widthHint = convertWidthInCharsToPixels(50);
			ipText.setLayoutData(gridData);
			ipText.setText(fIp);
			// Each edit copies the text into fIp and re-runs getStatus, so StatusDialog's message
			// and OK button follow the current input.
			ipText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					fIp = ipText.getText();
					updateStatus(getStatus());
				}
			});

			final Label port = new Label(composite, SWT.NONE);
			port.setText("Port:");

			final Text portText = new Text(composite, SWT.SINGLE | SWT.BORDER);
			portText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			portText.setText(fPort);
			portText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					fPort = portText.getText();
					updateStatus(getStatus());
				}

			});

			final Button resetButton = new Button(composite, SWT.PUSH);
			GridData data = new GridData(SWT.END, SWT.TOP, false, false);
			data.horizontalSpan = 2;
			data.widthHint = convertWidthInCharsToPixels(14);
			resetButton.setLayoutData(data);
			resetButton.setText("Reset");
			resetButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {

					// Resets both preferences to their defaults before reading them back; setting
					// the texts afterwards fires the modify listeners, which revalidate.
					EvolutionPlayerPreferencesAccess.resetOption("org.peerradio.preferences.start_host");
					EvolutionPlayerPreferencesAccess.resetOption("org.peerradio.preferences.start_port");

					fIp = EvolutionPlayerPreferencesAccess
							.getStringPreference("org.peerradio.preferences.start_host");

					fPort = String.valueOf(EvolutionPlayerPreferencesAccess
							.getIntegerPreference("org.peerradio.preferences.start_port"));

					ipText.setText(fIp);
					portText.setText(fPort);
				}
			});

			return composite;
		}

		public String getIP() {
			return fIp;
		}

		/**
		 * Throws NumberFormatException on non-numeric text; an error status from getStatus
		 * disables OK for such text.
		 */
		public int getPort() {
			return Integer.parseInt(fPort);
		}

		/**
		 * Checks in order that the address is not empty, the port is not empty, the port parses as
		 * an int, and the port lies in 0..65535; the first failing check gives the error. Example:
		 * '70000' parses but fails the range check, while 'abc' fails parsing.
		 */
		@Override
		public IStatus getStatus() {

			if (fFirst) {
				fFirst = false;
				return Status.OK_STATUS;
			}

			if (fIp.length() == 0) {
				return new Status(IStatus.ERROR, "com.dalnonor.player.ui",
						"Type in an IP address");
			}

			if (fPort.length() == 0) {
				return new Status(IStatus.ERROR, "com.dalnonor.player.ui",
						"Type in a Port");
			}

			try {
				final int portNumber = Integer.parseInt(fPort);
				if (portNumber < 0 || portNumber > 65535) {
					return new Status(IStatus.ERROR, "com.dalnonor.player.ui",
							"port must be a number between 0 and 65535");
				}
			} catch (final NumberFormatException e) {
				return new Status(IStatus.ERROR, "com.dalnonor.player.ui",
						"port must be a number");
			}

			return Status.OK_STATUS;
		}
	}

	/********************************************************************************
	 * Fields
	 *******************************************************************************/
	private final Image fDiconnectedImage;
	private final Image fConnectedImage;
	private final Image fDisabledSharingImage;
	/**
	 * fCountLabel and fConnectionImage stay null until fill creates them; the listener runnables
	 * test fCountLabel for null or disposed before touching either label.
	 */
	private Label fCountLabel;
	private final Client fClient;
	private Label fConnectionImage;

	/********************************************************************************
	 * Constructors
	 *******************************************************************************/

	public ConnectAction() {

		// The three icons are created once per instance and swapped on fConnectionImage as the
		// connection state changes.
		fDiconnectedImage = EvolutionPlayerUIPlugin.getImageDescriptor(
				"icons/full/enabledActions/disconnected.gif").createImage();
		fConnectedImage = EvolutionPlayerUIPlugin.getImageDescriptor(
				"icons/full/enabledActions/connected.gif").createImage();
		fDisabledSharingImage = EvolutionPlayerUIPlugin.getImageDescriptor(
				"icons/full/enabledActions/disabledsharing.gif")
				.createImage();

		fClient = CorePlugin.getDefault().getClient();

		// Registered in the constructor, before fill has built the labels, which is why its
		// runnables guard against missing labels.
		fClient.getNetwork().addNetworkListener(new INetwork.NetworkListener() {

			@Override
			public void connected(final IRemoteNetworkNode node) {
				// Sets the connected icon and current count; SWT widgets must be changed on the
				// display thread, hence the Runnable handed to DisplayUtils.
				DisplayUtils.syncExec(new Runnable() {

					@Override
					public void run() {
						// The labels don't exist before fill() and are gone once the status line is
						// disposed.
						if (fCountLabel == null || fCountLabel.isDisposed()) {
							return;
						}
						fConnectionImage.setImage(fConnectedImage);
						fCountLabel.setText(String.valueOf(fClient
								.getConnectionCount()));
					}
				});
			}

			@Override
			public void disconnected(final IRemoteNetworkNode node) {

				// While other connections remain open, only the count changes; otherwise the icon
				// shows either disconnected or sharing-disabled and the count is cleared.
				if (fClient.isConnected()) {
					DisplayUtils.asyncExec(new Runnable() {
						@Override
						public void run() {

							// This runs asynchronously and may run before fill() or after the status
							// line has been disposed, so it checks first.
							if (fCountLabel == null || fCountLabel.isDisposed()) {
								// SWT already disposed
								return;
							}
							fCountLabel.setText(String.valueOf(fClient
									.getConnectionCount()));
						}
					});
				} else {
					DisplayUtils.asyncExec(new Runnable() {

						@Override
						public void run() {

							if (fCountLabel == null || fCountLabel.isDisposed()) {
								// SWT already disposed
								return;
							}

							if (EvolutionPlayerPreferencesAccess
									.isEnabled("com.dalnonor.player.share")) {
								fConnectionImage.setImage(fDiconnectedImage);
							} else {
								fConnectionImage.setImage(fDisabledSharingImage);
							}
							fCountLabel.setText("");
						}
					});
				}
			}

			@Override
			public void addedNode(final INetworkNode node) {
			}
		});

		// start the reconnect thread
		new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {

					// check every 10 minutes if we need to reconnect
					try {
						// Waiting on a fresh local object that nothing notifies acts as a pause of
						// 1000 * 60 * 10 = 600000 ms; an interrupt only ends the pause early.
						final Object mutex = new Object();
						synchronized (mutex) {
							mutex.wait(1000 * 60 * 10);
						}
					} catch (final InterruptedException e) {
					}

					// Reconnects only when disconnected and sharing is enabled; the surrounding
					// loop has no exit condition.
					if (!fClient.isConnected()
							&& EvolutionPlayerPreferencesAccess
									.isEnabled("com.dalnonor.player.share")) {
						connectToMother();
					}
				}

			}
		}, "Reconnect Thread").start();

	}

	/********************************************************************************
	 * Methods
	 *******************************************************************************/

	@Override
	public void fill(final Composite parent) {

		final Composite composite = new Composite(parent, SWT.NONE);

		final GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		composite.setLayout(layout);

		// label with image
		fConnectionImage = new Label(composite, SWT.NONE);

		// Only mouseUp acts: with sharing enabled it opens the connect dialog, otherwise the
		// sharing preference page.
		fConnectionImage.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(final MouseEvent e) {
			}

			@Override
			public void mouseDown(final MouseEvent e) {
			}

			@Override
			public void mouseUp(final MouseEvent e) {
				if (EvolutionPlayerPreferencesAccess
						.isEnabled("com.dalnonor.player.share")) {
					showConnectDialog();
				} else {
					showPreferenceDialog();
				}
			}
		});

		// show tooltip for connectionImage label
		final ConnectionToolTip toolTip = new ConnectionToolTip(
				fConnectionImage, fClient);
		toolTip.setShift(new Point(15, 15));
		toolTip.activate();

		// label with number of connections
		fCountLabel = new Label(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false);
		// A width of three characters leaves room for the connection count.
		layoutData.widthHint = new PixelConverter(composite)
				.convertWidthInCharsToPixels(3);
		fCountLabel.setLayoutData(layoutData);
		// When disconnected with sharing on, the first attempt runs on a new thread so the UI
		// thread is not held during connect; when already connected, the count is shown at once.
		if (!fClient.isConnected()) {
			if (EvolutionPlayerPreferencesAccess
					.isEnabled("com.dalnonor.player.share")) {
				fConnectionImage.setImage(fDiconnectedImage);
				new Thread(new Runnable() {
					@Override
					public void run() {
						connectToMother();
					}
				}).start();
			} else {
				fConnectionImage.setImage(fDisabledSharingImage);
			}
		} else {
			fConnectionImage.setImage(fConnectedImage);
			fCountLabel.setText(String.valueOf(fClient.getConnectionCount()));
		}
	}

	private void showConnectDialog() {
		final ConnectDialog connectDialog = new ConnectDialog(PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getShell());

		// The address and port are saved before connecting because connectToMother reads them from
		// preferences, not from the dialog; the saved values also become what the reconnect thread
		// and the next dialog use.
		if (connectDialog.open() == Window.OK) {
			final String address = connectDialog.getIP();
			final int port = connectDialog.getPort();
			EvolutionPlayerPreferencesAccess.setStringPreference(
					"org.peerradio.preferences.start_host", address);
			EvolutionPlayerPreferencesAccess.setIntegerPreference(
					"org.peerradio.preferences.start_port", port);
			new Thread(new Runnable() {
				@Override
				public void run() {
					connectToMother();
				}
			}).start();
		}
	}

	/**
	 * Opens the preference dialog filtered to the sharing page alone, with that page selected.
	 */
	private void showPreferenceDialog() {
		final PreferenceDialog preferenceDialog = PreferencesUtil
				.createPreferenceDialogOn(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell(),
						"com.dalnonor.player.preferences.page.sharing",
						new String[] { "com.dalnonor.player.preferences.page.sharing" }, null);
		preferenceDialog.open();
	}

	/**
	 * Failures to resolve the host or to connect are logged and not retried here; the reconnect
	 * thread tries again on its next pass.
	 */
	private void connectToMother() {
		final String motherIp = EvolutionPlayerPreferencesAccess
				.getStringPreference("org.peerradio.preferences.start_host");
		final int port = EvolutionPlayerPreferencesAccess
				.getIntegerPreference("org.peerradio.preferences.start_port");
		try {
			fClient.connect(motherIp, port);

		} catch (final UnknownHostException e) {
			EvolutionPlayerUIPlugin.log(e);
		} catch (final IOException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}

}
