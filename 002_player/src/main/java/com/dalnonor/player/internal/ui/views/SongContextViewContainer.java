/*
 * Tracks which cover view is active and whether the container has focus, and relays both to the
 * registered container listeners. activateView only forwards the request to the artwork part; the
 * active view and the flag change only through notifyActivation, activate and deactivate. The
 * workbench menu is just stored here for callers to fetch.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.internal.ui.views.artwork.AlbumCoverViewRegistry;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IMenuManager;

public class SongContextViewContainer implements ISongContextViewContainer
{
	private AlbumArtworkPart																		fPart;
	private AlbumCoverViewRegistry.CoverViewDescription	fActiveView;
	private final ListenerList																fContainerListeners;
	private boolean																						fIsActive;
	private IMenuManager																			fWorkbenchMenu;

	public SongContextViewContainer()
	{
		fContainerListeners = new ListenerList();
		fIsActive = false;
	}

	@Override
	public void addContainerListener(IContainerListener listener)
	{
		fContainerListeners.add(listener);
	}

	@Override
	public AlbumCoverViewRegistry.CoverViewDescription getActiveView()
	{
		if (fActiveView == null)
		{
			// While nothing has been activated, the first registered cover view is the default, so
			// the registry must contain at least one entry.
			return AlbumCoverViewRegistry.getDefault().getCoverViews()[0];
		}
		else
		{
			return fActiveView;
		}
	}

	@Override
	public boolean isActive()
	{
		return fIsActive;
	}

	@Override
	public void activateView(AlbumCoverViewRegistry.CoverViewDescription description)
	{
		// Until setAlbumArtworkPart is called, activation requests are dropped without any notice.
		if (fPart == null)
		{
			return;
		}
		fPart.activateView(description);
	}

	public void setAlbumArtworkPart(AlbumArtworkPart part)
	{
		fPart = part;
	}

	public void notifyActivation(AlbumCoverViewRegistry.CoverViewDescription description)
	{
		// The state is updated before the listeners run, so a listener that calls getActiveView or
		// isActive already sees the new value.
		fActiveView = description;
		for (Object object : fContainerListeners.getListeners())
		{
			((ISongContextViewContainer.IContainerListener) object).viewActivated(description);
		}
	}

	public void activate()
	{
		fIsActive = true;
		for (Object object : fContainerListeners.getListeners())
		{
			((ISongContextViewContainer.IContainerListener) object).containerActivated();
		}
	}

	public void deactivate()
	{
		fIsActive = false;
		for (Object object : fContainerListeners.getListeners())
		{
			((ISongContextViewContainer.IContainerListener) object).containerDeactivated();
		}
	}

	public void setWorkbenchMenu(IMenuManager workbenchMenu)
	{
		fWorkbenchMenu = workbenchMenu;
	}

	public IMenuManager getWorkbenchMenu()
	{
		return fWorkbenchMenu;
	}
}
