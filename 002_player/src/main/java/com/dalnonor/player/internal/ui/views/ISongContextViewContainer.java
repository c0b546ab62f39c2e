package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.internal.ui.views.artwork.AlbumCoverViewRegistry;

/**
 * Links the cover views in the album artwork area to the object that shows them. It tracks which
 * cover view is active and whether the container has focus. Listeners are told of both kinds of
 * change.
 */
public interface ISongContextViewContainer
{
	/**
	 * The container listener is informed about view activation and deactivation.
	 */
	public interface IContainerListener
	{
		/**
		 * Called when a sub view is activated.
		 * 
		 * @param description
		 *          the sub view that wanted to be activated.
		 */
		public void viewActivated(AlbumCoverViewRegistry.CoverViewDescription description);

		/**
		 * Called when the container is activated, that is when its view gain focus.
		 */
		public void containerActivated();

		/**
		 * Called when the container is deactivated, that is when its view lost focus.
		 */
		public void containerDeactivated();
	}

	/**
	 * Adds a listener.
	 * 
	 * @param listener
	 */
	public void addContainerListener(IContainerListener listener);

	/**
	 * Return the active view description, if no view was activated, then the first of the view
	 * registry should be returned.
	 * 
	 * @return the active view description.
	 */
	public AlbumCoverViewRegistry.CoverViewDescription getActiveView();

	/**
	 * Returns whether this container is activated.
	 * 
	 * @return true if this container is activated, false otherwise.
	 */
	public boolean isActive();

	/**
	 * Activates the specified view.
	 * 
	 * @param description
	 *          the view to activate.
	 */
	public void activateView(AlbumCoverViewRegistry.CoverViewDescription description);
}
