/*
 * Shows the song title in the centered label, with a play-song action on the left and, on the
 * right, a show-songs action that receives the label. When a track has no song, album or artist
 * metadata at all, the file's label text is shown instead of a placeholder.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.PlaySongAction;
import com.dalnonor.player.internal.ui.actions.ShowSongsAction;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SongToolBar extends InfoToolBar
{
	private final Shell									fShell;
	/**
	 * Assigned in createLabel, which runs before fillRightToolBar hands the label to
	 * ShowSongsAction.
	 */
	private Label												fLabel;
	private final IStructuredLibrary		fLibrary;
	private final MusicPlayerContoller	fContoller;

	public SongToolBar(Shell shell)
	{
		super(shell);
		fShell = shell;
		fLibrary = EvolutionPlayerCore.getStructuredLibrary();
		fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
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
		manager.add(new PlaySongAction(fShell));
	}

	@Override
	protected void fillRightToolBar(ToolBarManager manager)
	{
		manager.add(new ShowSongsAction(fContoller, fLibrary, fLabel));
	}

	@Override
	public void setContent(LocalMediaInfo info)
	{
		String songName = info.getSongName();

		if (info.getSongName() == null && info.getAlbumName() == null && info.getArtistName() == null)
		{
			// no metadata was available, display the filename.
			songName = new EvolutionPlayerLabelProvider().getText(info.getFile());
		}
		else
		{
			// Some metadata exists at this point, so a missing title gets the placeholder. A
			// present title has each '&' doubled so it displays literally in the SWT label; "Me &
			// You" is set as "Me && You".
			if (songName == null)
			{
				songName = "Unknown song";
			}
			else
			{
				songName = songName.replaceAll("&", "&&");
			}
		}
		setText(songName);
	}

}
