/*
 * Toggles one cover view inside a song context view container as a check-box action. Construction,
 * each container event and each run re-read the container's state. The action is enabled only
 * while the container is active, and checked only when the container's active view equals this
 * action's description.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.views.ISongContextViewContainer;
import com.dalnonor.player.internal.ui.views.artwork.AlbumCoverViewRegistry.CoverViewDescription;

import org.eclipse.jface.action.Action;

public final class SwitchViewAction extends Action {

	private final CoverViewDescription fDescription;
	private final ISongContextViewContainer fContainer;

	public SwitchViewAction(CoverViewDescription description,
			ISongContextViewContainer container) {
		super(description.getName(), Action.AS_CHECK_BOX);

		this.fContainer = container;
		this.fDescription = description;

		setImageDescriptor(description.getImage());

		container
				.addContainerListener(new ISongContextViewContainer.IContainerListener() {

					public void viewActivated(
							CoverViewDescription activatedView) {
						update();
					}

					public void containerDeactivated() {
						update();
					}

					public void containerActivated() {
						update();
					}

				});

		update();
	}

	private void update() {
		setEnabled(this.fContainer.isActive());
		setChecked(this.fContainer.getActiveView().equals(this.fDescription));
	}

	@Override
	public void run() {
		this.fContainer.activateView(this.fDescription);

		// update runs right after activation so that the check state matches the container even
		// without a listener event.
		update();
	}

}
