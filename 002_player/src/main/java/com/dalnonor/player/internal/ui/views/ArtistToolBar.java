/*
 * Shows the artist name of a track in a bold centered label, with play-artist and show-songs
 * actions on the left and pin-artist and download-discography actions on the right. The
 * constructor resolves the controller and structured library once and passes them to the actions.
 * The label is built by createLabel before either toolbar is filled, so ShowArtistSongsAction
 * receives a created widget rather than null.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.DownloadDiscographyAction;
import com.dalnonor.player.internal.ui.actions.PinArtistAction;
import com.dalnonor.player.internal.ui.actions.PlayArtistAction;
import com.dalnonor.player.internal.ui.actions.ShowArtistSongsAction;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ArtistToolBar extends InfoToolBar
{
	private final IStructuredLibrary		fStructuredLibrary;
	private final Shell									fShell;
	private final MusicPlayerContoller	fContoller;
	private Label												fLabel;

	public ArtistToolBar(Shell shell)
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
		Font defaultFont = JFaceResources.getDefaultFont();
		FontData fontData = defaultFont.getFontData()[0];
		// The bold font keeps the default font's face name and height and changes only the style.
		// SWT fonts hold native resources, so this instance has to be disposed explicitly rather
		// than left to the garbage collector.
		final Font boldFont = new Font(defaultFont.getDevice(), new FontData(fontData.getName(),
				defaultFont.getFontData()[0].getHeight(), SWT.BOLD));
		fLabel.setFont(boldFont);
		// The font is created for this label alone, so it goes with it.
		fLabel.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				boldFont.dispose();
			}
		});
		return fLabel;
	}

	@Override
	protected void fillLeftToolBar(ToolBarManager manager)
	{
		manager.add(new PlayArtistAction(fShell, fStructuredLibrary, fContoller));
		manager.add(new ShowArtistSongsAction(fContoller, fStructuredLibrary, fLabel));
	}

	@Override
	protected void fillRightToolBar(ToolBarManager manager)
	{
		manager.add(new PinArtistAction(fContoller, fStructuredLibrary));
		manager.add(new DownloadDiscographyAction(PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
	}

	@Override
	public void setContent(LocalMediaInfo info)
	{
		String artistName = info.getArtistName();
		// A null name shows the fixed placeholder. Otherwise each '&' is doubled so SWT shows it
		// literally instead of treating it as a mnemonic marker; "A & B" is set as "A && B".
		if (artistName == null)
		{
			artistName = "Unknown artist";
		}
		else
		{
			artistName = artistName.replaceAll("&", "&&");
		}
		setText(artistName);
	}
}
