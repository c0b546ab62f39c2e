/*
 * Shows the album name of a track in the centered label of an InfoToolBar, with play-album and
 * show-albums actions on the left and pin-album and download-album actions on the right. The
 * constructor looks up the controller and structured library once and shares them with the play,
 * show and pin actions. setContent writes through the inherited label, so it may only be called
 * after createContent has built it.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.DownloadAlbumAction;
import com.dalnonor.player.internal.ui.actions.PinAlbumAction;
import com.dalnonor.player.internal.ui.actions.PlayAlbumAction;
import com.dalnonor.player.internal.ui.actions.ShowAlbumsAction;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AlbumToolBar extends InfoToolBar
{
	private final IStructuredLibrary		fStructuredLibrary;
	private final Shell									fShell;
	private final MusicPlayerContoller	fContoller;
	/**
	 * Set by createLabel, which InfoToolBar.createContent calls before fillLeftToolBar, so it is
	 * non-null when handed to ShowAlbumsAction.
	 */
	private Label												fLabel;

	public AlbumToolBar(Shell shell)
	{
		super(shell);
		fShell = shell;
		fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		fStructuredLibrary = EvolutionPlayerCore.getStructuredLibrary();
	}

	@Override
	protected Label createLabel(Composite parent)
	{
		fLabel = new Label(parent, SWT.NONE);
		fLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		return fLabel;
	}

	@Override
	protected void fillLeftToolBar(ToolBarManager manager)
	{
		manager.add(new PlayAlbumAction(fShell, fStructuredLibrary, fContoller));
		manager.add(new ShowAlbumsAction(fContoller, fStructuredLibrary, fLabel));
	}

	@Override
	protected void fillRightToolBar(ToolBarManager manager)
	{
		manager.add(new PinAlbumAction(fContoller, fStructuredLibrary));
		manager.add(new DownloadAlbumAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
	}

	@Override
	public void setContent(LocalMediaInfo info)
	{
		String albumName = info.getAlbumName();
		if (albumName == null)
		{
			albumName = "Unknown album";
		}
		else
		{
			// A single '&' in an SWT label marks a mnemonic and is not shown, so each one is
			// doubled; "Rock & Roll" is set as "Rock && Roll" and displays as "Rock & Roll".
			albumName = albumName.replaceAll("&", "&&");
		}
		setText(albumName);
	}
}
