/*
 * Builds the player's main view: a page book that switches between an empty-library message and a
 * play page, where the play page holds a now-playing area above a row of playback controls. The
 * now-playing area shows either start links or the current song's toolbars, artwork and five vote
 * buttons. Widgets are created once in createPartControl and kept current by listeners on the
 * music player controller, the library and the score board. Callbacks can arrive off the UI
 * thread, so they reach widgets through DisplayUtils.syncExec or asyncExec, and most check for
 * disposal first. The view registers each listener through addPlayListener, addLibraryListener or
 * the fScoreListener field so that dispose can remove it. The workbench calls init before
 * createPartControl, so the artwork view id restored from the memento is available when
 * AlbumArtworkPart is built.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IScoreBoard.Score;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard.IScoreListener;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.LibraryListenerAdapter;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.ConnectAction;
import com.dalnonor.player.internal.ui.actions.DownloadIndicator;
import com.dalnonor.player.internal.ui.actions.PlayAlbumAction;
import com.dalnonor.player.internal.ui.actions.PlayArtistAction;
import com.dalnonor.player.internal.ui.actions.PlaySongAction;
import com.dalnonor.player.internal.ui.actions.UploadIndicator;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController.MusicPlayerControllerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

public class PlayView extends ViewPart {

	/**
	 * Part id under which the workbench knows this view.
	 */
	public static final String ID = "com.dalnonor.player.ui.PlayView"; //$NON-NLS-1$
	
	/**
	 * Key of the string inside the view's child memento that holds the artwork part's active view
	 * id; saveState writes it and init reads it.
	 */
	private static final String ARTWORK_VIEW_ID_MEMENTO_KEY = "ARTWORK_VIEW_ID"; //$NON-NLS-1$
	/**
	 * Name of the child memento that groups this view's saved state.
	 */
	private static final String PLAY_VIEW_MEMENTO_ID = "PLAY_VIEW_MEMENTO"; //$NON-NLS-1$
	
	/**
	 * Shared controller from the UI plugin: the buttons send commands to it, and its play events
	 * drive most widget updates.
	 */
	private final MusicPlayerContoller fContoller;
	/**
	 * Score board holding each song's score; vote buttons write to it, and it is read whenever a
	 * song starts.
	 */
	private final IWritableScoreBoard fMediaList;
	
	private final ILibrary fLibrary;
	/**
	 * Passed to the artist and album play actions on the press-play page.
	 */
	private final IStructuredLibrary fStructuredLibrary;

	/**
	 * Ids of files downloaded since the view was built. An id stays here until that song is next
	 * played, so the artwork part can flag it as new. Synchronized, because downloads add ids on
	 * the library's thread while the UI thread removes them.
	 */
	private final Set<MediaId> fNewDownloads;

	/**
	 * Listeners this view added to the controller, the library and the score board; dispose removes
	 * them.
	 */
	private final ArrayList<MusicPlayerControllerListener> fPlayListeners = new ArrayList<MusicPlayerControllerListener>();
	private final ArrayList<ILibrary.LibraryListener> fLibraryListeners = new ArrayList<ILibrary.LibraryListener>();
	/**
	 * Kept in a field because it is added to the score board directly rather than through a
	 * helper; it stays null until createVoteButtons runs, which dispose checks.
	 */
	private IScoreListener fScoreListener;

	/**
	 * Published to the site in init; holds the playing song as its selection, or an empty
	 * selection while stopped.
	 */
	private final SimpleSelectionProvider fSelectionProvider;
	
	/**
	 * Top-level book: its only pages are fEmptyPage and fPlayPage.
	 */
	private PageBook fSuperBook;
	private Composite fEmptyPage;
	private Composite fPlayPage;
	/**
	 * fPressPlayPage and fInfoPage are the pages of the inner now-playing book, chosen by whether
	 * a song is current.
	 */
	private Composite fPressPlayPage;
	private Composite fInfoPage;
	private AlbumArtworkPart fAlbumArtworkPart;
	/**
	 * Points to the library preference page; visible only while the library has no roots.
	 */
	private Link fLibraryLink;

	/**
	 * Artwork view id restored in init, or null when nothing was saved; read once when the artwork
	 * part is created.
	 */
	private String fActiveArtworkViewId;
	/**
	 * Page the super book shows now, so updateBook can skip a showPage that would change nothing.
	 */
	private Composite fActivePage;
	
	/**
	 * Resolves the shared services up front so the fields can be final. Because the download
	 * listener is registered here and not in createPartControl, downloads that finish before the
	 * widgets exist are recorded too.
	 */
	public PlayView() {
		fLibrary = EvolutionPlayerCore.getLibrary();
		fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		fMediaList = EvolutionPlayerCore.getScoreBoard();
		fStructuredLibrary = EvolutionPlayerCore.getStructuredLibrary();
		fNewDownloads = Collections.synchronizedSet(new HashSet<MediaId>());
		fSelectionProvider = new SimpleSelectionProvider();
		// The provider holds an empty selection until the first song plays.
		fSelectionProvider.setSelection(new StructuredSelection());
		
		addLibraryListener(new LibraryListenerAdapter() {
			@Override
			public void fileDownloaded(LocalMediaInfo media) {
				// Only the id is kept; the info page's playing callback removes it again and uses
				// it to flag the song as new.
				fNewDownloads.add(media.getId());
			}
		});
	}
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		site.setSelectionProvider(fSelectionProvider);
		if (memento != null) {
			IMemento playViewMemento = memento.getChild(PLAY_VIEW_MEMENTO_ID);
			if (playViewMemento != null) {
				fActiveArtworkViewId = playViewMemento.getString(ARTWORK_VIEW_ID_MEMENTO_KEY);
			}
		}
	}
	
	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		IMemento playViewMemento = memento.createChild(PLAY_VIEW_MEMENTO_ID);
		playViewMemento.putString(ARTWORK_VIEW_ID_MEMENTO_KEY, fAlbumArtworkPart.getActiveViewID());
	}
	
	@Override
	public void createPartControl(Composite parent) {
		Composite composite= new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout= new GridLayout(1, false);
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		layout.verticalSpacing= 0;
		composite.setLayout(layout);
		
		Composite fillComposite= new Composite(composite, SWT.NONE);
		fillComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		FillLayout fillLayout= new FillLayout();
		fillLayout.marginHeight= 0;
		fillLayout.marginWidth= 0;
		fillComposite.setLayout(fillLayout);
		
		fSuperBook= new PageBook(fillComposite, SWT.NONE);
		
		fEmptyPage= createEmptyPage(fSuperBook);
		
		fPlayPage= createPlayPage(fSuperBook);
		
		ILibrary library= EvolutionPlayerCore.getLibrary();
		// fActivePage must match the page shown, otherwise updateBook's early returns would skip a
		// needed switch.
		if (library.isEmpty()) {
			fSuperBook.showPage(fEmptyPage);
			fActivePage= fEmptyPage;
		} else {
			fSuperBook.showPage(fPlayPage);
			fActivePage= fPlayPage;
		}
		
		// Adds and removals can empty or fill the library, so both re-check which page to show.
		addLibraryListener(new LibraryListenerAdapter() {
			@Override
			public void mediaAdded(MediaInfo media) {
				updateBook();
			}
			
			@Override
			public void mediaRemoved(MediaInfo media) {
				updateBook();
			}
		});
		
		// Created last so that the grid places it below the page book.
		createViewStatusBar(composite);
	}
	
	/**
	 * Runs on the UI thread through syncExec, so the library's notifying thread waits until the
	 * page is updated. Example: the first song is added to an empty library, fActivePage is
	 * fEmptyPage, so the play page is shown; later additions only refresh the library link.
	 */
	private void updateBook() {
		DisplayUtils.syncExec(new Runnable() {
			public void run() {
				// Library events can still arrive after the widgets are gone.
				if (fSuperBook.isDisposed())
					return;
				
				if (fLibrary.isEmpty()) {
					if (fActivePage == fEmptyPage)
						return;
					
					fSuperBook.showPage(fEmptyPage);
					fActivePage= fEmptyPage;
				} else {
					// Refreshed before the early return below, so the link follows root changes
					// even while the play page stays up.
					fLibraryLink.setVisible(fLibrary.getRoots().length == 0);
					if (fActivePage == fPlayPage) {
						return;
					}
					fSuperBook.showPage(fPlayPage);
					fActivePage= fPlayPage;
				}
			}
		});
	}
	
	/**
	 * Two bordered groups in one column: the now-playing group grabs both directions, while the
	 * control group grabs only horizontal space, so extra height goes to the now-playing area.
	 */
	private Composite createPlayPage(Composite parent) {
		Composite result= new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout= new GridLayout(1, false);
		layout.marginBottom= 0;
		result.setLayout(layout);
		
		Composite playGroup= new Composite(result, SWT.BORDER);
		playGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout= new GridLayout(1, false);
		layout.marginHeight= 0;
		layout.marginWidth= 0;
		playGroup.setLayout(layout);
		
		createNowPlaying(playGroup);
		
		Composite controlGroup= new Composite(result, SWT.BORDER);
		controlGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout2= new GridLayout(1, false);
		layout2.marginHeight= 0;
		layout2.marginWidth= 0;
		controlGroup.setLayout(layout2);
		
		createControls(controlGroup);
		
		return result;
	}

	/**
	 * Start/stop, pause, previous and next buttons, the progress block's content and the volume
	 * scale share a six-column row. The widgets' enabled state is set once from the controller's
	 * current state and then kept current by the play listener added at the end.
	 */
	private void createControls(Composite parent) {
		final Composite controlButtons= new Composite(parent, SWT.NONE);
		controlButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft= 5;
		controlButtons.setLayout(layout);

		// Both images are kept in finals so that started and stopped can swap the start/stop
		// image; the button gets no image until the state check below.
		final Image stopImage= EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/stop.gif").createImage(); //$NON-NLS-1$
		final Image playImage= EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/play.gif").createImage(); //$NON-NLS-1$
		final Button startStop= new Button(controlButtons, SWT.PUSH);
		startStop.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		startStop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Branches on whether the controller has a current song, not on the button's
				// image. Only the tooltip changes here; the image follows the started and stopped
				// callbacks.
				if (fContoller.getCurrent() == null) {
					fContoller.start();
					startStop.setToolTipText("Press to stop listening");
				} else {
					fContoller.stop();
					startStop.setToolTipText("Press to start listening");
				}
			}
		});
		startStop.forceFocus();
		startStop.setToolTipText("Press to start listening");
		
		final Image pauseImage= EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/pause.gif").createImage(); //$NON-NLS-1$
		// Toggle button whose pressed state mirrors pausing: setPaused sets it and each new song
		// clears it.
		final Button pauseButton= new Button(controlButtons, SWT.TOGGLE);
		pauseButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		pauseButton.setImage(pauseImage);
		pauseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Decides from the controller's paused state rather than from the toggle's own
				// selection, so the two cannot drift apart.
				if (!fContoller.isPaused()) {
					fContoller.pause();
					pauseButton.setToolTipText("Press to resume");
				} else {
					fContoller.resume();
					pauseButton.setToolTipText("Press to pause");
				}
			}
		});
		pauseButton.setToolTipText("Press to pause");
		
		final Image prevImage= EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/previous.gif").createImage(); //$NON-NLS-1$
		final Button previous= new Button(controlButtons, SWT.PUSH);
		previous.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		previous.setImage(prevImage);
		previous.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The progress callback changes this tooltip after two seconds of play; what
				// previous does is up to the controller.
				fContoller.previous();
			}
		});
		previous.setToolTipText("Press for previous song");
		
		final Image nextImage= EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/next.gif").createImage(); //$NON-NLS-1$
		final Button next= new Button(controlButtons, SWT.PUSH);
		next.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		next.setImage(nextImage);
		next.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fContoller.next();
			}
		});
		next.setToolTipText("Press for next song");
		
		final ProgressBlock progress= new ProgressBlock(fContoller);
		progress.createContent(controlButtons);

		final Scale scale= new Scale(controlButtons, SWT.VERTICAL);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.heightHint= 50;
		scale.setLayoutData(layoutData);
		scale.setMaximum(20);
		// Starts at the full-volume position; volumeChanged moves it when the controller reports a
		// volume.
		scale.setSelection(0);
		
		// the scale runs top to bottom: 0 is full volume, 20 is silent
		scale.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Each step is 5 volume units: selection 4 gives 100 - 4 * 5 = 80, so the range
				// 0..20 maps onto 100..0.
				fContoller.setVolume(100 - scale.getSelection() * 5);
			}
		});
		
		scale.setToolTipText("Move to change the volume");
		
		// The view can open while a song is already playing, so the initial state is read from the
		// controller. Pause and volume are enabled only if the controller says they are supported.
		if (fContoller.getCurrent() == null) {
			startStop.setImage(playImage);
			next.setEnabled(false);
			previous.setEnabled(false);
			pauseButton.setEnabled(false);
			progress.setEnabled(false);
			scale.setEnabled(false);
		} else {
			startStop.setImage(stopImage);
			next.setEnabled(true);
			previous.setEnabled(true);
			pauseButton.setEnabled(fContoller.canPause());
			pauseButton.setSelection(fContoller.isPaused());
			progress.setEnabled(true);
			scale.setEnabled(fContoller.canChangeVolume());
		}
		
		addPlayListener(new PlayAdapter() {
			// Last tooltip state of the previous button: 0 means not yet set for this song, 1
			// means the first two seconds, 2 means later.
			private int fState;

			@Override
			public void started() {
				setEnabled(true);
			}
			
			@Override
			public void stopped() {
				setEnabled(false);
			}
			
			@Override
			public void playing(LocalMediaInfo info) {
				// Reset for each new song, so the next progress tick rewrites the tooltip
				// whichever state it falls in.
				fState= 0;
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						if (pauseButton.isDisposed())
							return;
						
						pauseButton.setEnabled(fContoller.canPause());
						pauseButton.setSelection(false);
						scale.setEnabled(fContoller.canChangeVolume());
					}
				});
			}
			
			// Shared by started and stopped. Pause and volume are additionally gated by what the
			// controller supports, while the other controls follow the flag alone.
			private void setEnabled(final boolean enabled) {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						next.setEnabled(enabled);
						previous.setEnabled(enabled);
						pauseButton.setEnabled(enabled && fContoller.canPause());
						progress.setEnabled(enabled);
						if (enabled) {
							startStop.setImage(stopImage);
						} else {
							startStop.setImage(playImage);
						}
						scale.setEnabled(enabled && fContoller.canChangeVolume());
					}
				});
			}
			
			@Override
			public void progress(final long currentTimeMS, final long totalTimeMs) {
				// Progress ticks are posted with asyncExec, so the player's notifying thread does
				// not wait for the UI.
				DisplayUtils.asyncExec(new Runnable() {
					public void run() {
						if (controlButtons.isDisposed())
							return;
						
						progress.setProgress(currentTimeMS, totalTimeMs);
					
						int state;
						// Example: a tick at 1500 ms gives state 1 ("previous song"), and one at
						// 2500 ms gives state 2 ("restart"); the tooltip is rewritten only when
						// the state changes.
						if (currentTimeMS < 2000) {
							state= 1;
						} else {
							state= 2;
						}
						
						if (fState != state) {
							fState= state;
							if (fState == 1) {
								previous.setToolTipText("Press for previous song");
							} else {
								previous.setToolTipText("Press to restart current song");
							}
						}
					}
				});
			}
			
			@Override
			public void setPaused(final boolean paused) {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						pauseButton.setSelection(paused);
					}
				});
			}
			
			@Override
			public void volumeChanged(final int volume) {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						// Inverse of the scale listener: volume 80 gives (100 - 80) / 5.0 = 4, and
						// volume 83 gives 3.4, which rounds to 3. Math.round returns a long, hence
						// the cast.
						scale.setSelection((int) Math.round((100 - volume) / 5.0 ));	
					}
				});
			}
		});
	}
	
	/**
	 * Inner book inside the play group: it shows the press-play page while no song is current and
	 * the info page otherwise. The super book is laid out after each switch so that the new page
	 * gets its size.
	 */
	private void createNowPlaying(Composite parent) {
		final PageBook nowPlaying= new PageBook(parent, SWT.NONE);
		nowPlaying.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		fPressPlayPage= createPressPlayPage(nowPlaying);
		fInfoPage= createInfoPage(nowPlaying);
		
		LocalMediaInfo info= fContoller.getCurrent();
		if (info == null) {
			nowPlaying.showPage(fPressPlayPage);
		} else {
			nowPlaying.showPage(fInfoPage);
		}
			
		addPlayListener(new PlayAdapter() {
			@Override
			public void started() {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						nowPlaying.showPage(fInfoPage);
						fSuperBook.layout();
					}
				});
			}
			
			@Override
			public void stopped() {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						nowPlaying.showPage(fPressPlayPage);
						// Same fallback title that setShellTitle uses when a song has no name.
						nowPlaying.getShell().setText("Evolution Player");
						fSuperBook.layout();
					}
				});
			}
		});
	}
	
	/**
	 * Top to bottom: artist and album toolbars, the artwork part, the song toolbar and the vote
	 * buttons. INHERIT_FORCE makes every child take the list background. On each new song, the UI
	 * work runs inside syncExec, and then the selection and artwork are updated on the notifying
	 * thread.
	 */
	private Composite createInfoPage(final Composite parent) {
		Composite result= new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout= new GridLayout(1, false);
		result.setLayout(layout);
		result.setBackground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		result.setBackgroundMode(SWT.INHERIT_FORCE);
		
		final Composite namesComposite= new Composite(result, SWT.NONE);
		namesComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		layout= new GridLayout(1, false);
		layout.marginWidth= 0;
		namesComposite.setLayout(layout);
		
		final InfoToolBar artistToolBar= new ArtistToolBar(getSite().getShell());
		artistToolBar.createContent(namesComposite);
		
		final InfoToolBar albumToolBar= new AlbumToolBar(getSite().getShell());
		albumToolBar.createContent(namesComposite);
		
		// Must come after init, which restored fActiveArtworkViewId.
		fAlbumArtworkPart= new AlbumArtworkPart(fActiveArtworkViewId);
		fAlbumArtworkPart.create(result);
		
		final Composite songComposite= new Composite(result, SWT.NONE);
		songComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		layout= new GridLayout(1, false);
		layout.marginWidth= 0;
		songComposite.setLayout(layout);
		
		final InfoToolBar songToolBar= new SongToolBar(getSite().getShell());
		songToolBar.createContent(songComposite);
		
		createVoteButtons(result);
		
		addPlayListener(new PlayAdapter() {
			@Override
			public void stopped() {
				// Called directly on the notifying thread, without syncExec.
				fSelectionProvider.setSelection(new StructuredSelection());
			}
			
			@Override
			public void playing(final LocalMediaInfo info) {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						if (namesComposite.isDisposed())
							return;
						
						// Redraw stays off while the three toolbars change, and the finally block
						// turns it back on even if an update throws.
						namesComposite.setRedraw(false);
						songComposite.setRedraw(false);
						try {
							artistToolBar.setContent(info);
							albumToolBar.setContent(info);
							songToolBar.setContent(info);
							setShellTitle(info);
							
							// remove runs first and consumes the id, so a song counts as new only
							// on its first play after download, and only while it has no score.
							// Example: downloaded song X played unscored gives true; played again,
							// remove returns false, so the flag is cleared.
							if (fNewDownloads.remove(info.getId()) && fMediaList.getScore(info.getId()) == null) {
								fAlbumArtworkPart.setNewDownload(true);
							} else {
								fAlbumArtworkPart.setNewDownload(false);
							}
							
							// changed is true so cached sizes are recomputed for the new texts;
							// all is false, so deeper descendants are not laid out.
							namesComposite.layout(true, false);
							songComposite.layout(true, false);
						} finally {
							songComposite.setRedraw(true);
							namesComposite.setRedraw(true);
						}
					}
				});
				
				// Both calls run on the notifying thread, outside the syncExec above.
				fSelectionProvider.setSelection(new StructuredSelection(info));
				
				fAlbumArtworkPart.populate(info);
			}
		});
		
		return result;
	}
	
	/**
	 * Sets the shell title to "song - artist". A missing artist becomes "- Unknown artist -", so
	 * song "A" with no artist yields "A - - Unknown artist -". A missing song name restores the
	 * default title.
	 */
	private void setShellTitle(LocalMediaInfo info) {
		String songName = info.getSongName();
		if (songName != null) {
			String artistName= info.getArtistName();
			if (artistName == null) {
				artistName= "- Unknown artist -";
			}
			String albumName= info.getAlbumName();
			if (albumName == null) {
				albumName= "- Unknown album -";
			} else {
				albumName= "- " + albumName + " -"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			getSite().getShell().setText(songName + " - " + artistName); //$NON-NLS-1$
		} else {
			getSite().getShell().setText("Evolution Player");
		}
	}
	
	/**
	 * Five radio buttons in one row. Their position in voteButtons (0..4) maps to
	 * VERY_BAD..VERY_GOOD, and updateVoteButtons maps back the same way, so both switches must
	 * change together. Scores the user picks come back through fScoreListener, like scores set
	 * anywhere else.
	 */
	private void createVoteButtons(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		// The info page's list background is copied down so the radios blend in.
		composite.setBackground(parent.getBackground());
		
		final Button[] voteButtons= new Button[5];
		
		Button veryWeak= new Button(composite, SWT.RADIO);
		veryWeak.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		veryWeak.setBackground(composite.getBackground());
		veryWeak.setImage(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-very-bad.png").createImage()); //$NON-NLS-1$
		voteButtons[0]= veryWeak;
		
		Button weak= new Button(composite, SWT.RADIO);
		weak.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		weak.setBackground(composite.getBackground());
		weak.setImage(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-bad.png").createImage()); //$NON-NLS-1$
		voteButtons[1]= weak;
		
		Button medium= new Button(composite, SWT.RADIO);
		medium.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		medium.setBackground(composite.getBackground());
		medium.setImage(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-medium.png").createImage()); //$NON-NLS-1$
		voteButtons[2]= medium;
		
		Button great= new Button(composite, SWT.RADIO);
		great.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		great.setBackground(composite.getBackground());
		great.setImage(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-good.png").createImage()); //$NON-NLS-1$
		voteButtons[3]= great;
		
		Button veryGreat= new Button(composite, SWT.RADIO);
		veryGreat.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		veryGreat.setBackground(composite.getBackground());
		veryGreat.setImage(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-very-good.png").createImage()); //$NON-NLS-1$
		voteButtons[4]= veryGreat;
		
		// Every button gets its own listener, which finds the button's index by identity.
		for (Button voteButton : voteButtons) {
			voteButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// An index of -1 means the source is not in the array; it falls to the default
					// case and nothing is scored.
					int index= getIndex(voteButtons, (Button)e.getSource());
					
					IScoreBoard.Score score;
					switch (index) {
						case 0: 
							score= Score.VERY_BAD;
							break;
						case 1:
							score= Score.BAD;
							break;
						case 2:
							score= Score.MEDIUM;
							break;
						case 3: 
							score= Score.GOOD;
							break;
						case 4:
							score= Score.VERY_GOOD;
							break;
						default:
							return;
					}
					
					MediaId currentId= fContoller.getCurrent().getId();
					// Selecting the score already stored writes nothing to the score board.
					if (score == fMediaList.getScore(currentId))
						return;
					
					fMediaList.score(currentId, score);
				}

				private int getIndex(Button[] buttons, Button button) {
					for (int j= 0; j < buttons.length; j++) {
						if (buttons[j] == button)
							return j;
					}
					return -1;
				}
			});
		}
		
		// For each new song the buttons show its stored score, or no selection when it has none.
		addPlayListener(new PlayAdapter() {
			@Override
			public void playing(final LocalMediaInfo info) {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						if (voteButtons[0].isDisposed())
							return;
						
						Score score= fMediaList.getScore(info.getId());
						updateVoteButtons(voteButtons, score);
					}
				});
			}
		});
		
		fScoreListener = new IScoreListener() {
			// Scores can arrive for any song; only a score for the song playing now changes the
			// buttons.
			public void scored(final MediaId id, final Score score) {
				DisplayUtils.syncExec(new Runnable() {
					public void run() {
						if (fContoller.getCurrent() == null || !fContoller.getCurrent().getId().equals(id))
							return;
					
						if (voteButtons[0].isDisposed())
							return;
					
						updateVoteButtons(voteButtons, score);
					}
				});
			}
		};
		fMediaList.addScoreListener(fScoreListener);
	}
	
	/**
	 * Every button is cleared first, because setting one radio from code does not deselect its
	 * siblings. A null score leaves all of them cleared. Example: GOOD maps to index 3, the fourth
	 * button.
	 */
	private void updateVoteButtons(final Button[] voteButtons, Score score) {
		for (Button voteButton : voteButtons) {
			voteButton.setSelection(false);
		}
		if (score == null)
			return;
		
		int index;
		switch (score) {
			case VERY_BAD:
				index= 0;
				break;
			case BAD:
				index= 1;
				break;
			case MEDIUM:
				index= 2;
				break;
			case GOOD:
				index= 3;
				break;
			case VERY_GOOD:
				index= 4;
				break;
			default:
				return;
		}
		voteButtons[index].setSelection(true);
	}
	
	/**
	 * Three links: one starts playback, one offers artist, album or song selection, and one points
	 * to the library preference page. The library link is anchored bottom-right and grabs the
	 * vertical space left over.
	 */
	private Composite createPressPlayPage(Composite parent) {
		Composite result= new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout= new GridLayout(1, false);
		layout.verticalSpacing= 20;
		result.setLayout(layout);
		
		Link pressPlayInfo= new Link(result, SWT.NONE);
		pressPlayInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		pressPlayInfo.setText("Press <a>play</a> to start listening to a random song.");
		pressPlayInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fContoller.start();
			}
		});
		
		Link selectLink= new Link(result, SWT.NONE);
		selectLink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		selectLink.setText("You can also <a href=\"1\">select an artist</a> to play, <a href=\"2\">select an album</a> to play, or <a href=\"3\">select a song</a> to play.");
		selectLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT reports the clicked anchor's href in e.text, so "1".."3" pick the action;
				// any other value does nothing.
				if ("1".equals(e.text)) { //$NON-NLS-1$
					new PlayArtistAction(getSite().getShell(), fStructuredLibrary, fContoller).run();
				} else if ("2".equals(e.text)) { //$NON-NLS-1$
					new PlayAlbumAction(getSite().getShell(), fStructuredLibrary, fContoller).run();
				} else if ("3".equals(e.text)) { //$NON-NLS-1$
					// Unlike the artist and album actions, this one receives only the shell.
					new PlaySongAction(getSite().getShell()).run();
				}
			}
		});
		
		fLibraryLink= new Link(result, SWT.NONE);
		fLibraryLink.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, false, true));
		fLibraryLink.setText("Add your music on the <a>Library Preference Page</a>");
		fLibraryLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The array limits the dialog to the library page.
				PreferencesUtil.createPreferenceDialogOn(fLibraryLink.getShell(), "com.dalnonor.player.preferences.page.library", new String[] {"com.dalnonor.player.preferences.page.library"}, null).open(); //$NON-NLS-1$
			}
		});
		fLibraryLink.setVisible(fLibrary.getRoots().length == 0);
		
		return result;
	}
	
	/**
	 * Shown while the library is empty. SWT.WRAP lets the long message wrap to the view's width,
	 * and the link opens the same preference page as fLibraryLink.
	 */
	private Composite createEmptyPage(final Composite parent) {
		Composite result= new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		result.setLayout(new GridLayout(1, false));
		result.setBackground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		Link link= new Link(result, SWT.WRAP);
		link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		link.setText("Your library is empty, I can't play anything. Go to <a>Library Preference Page</a> to add some files to your library.\n\nYou can also wait for a download to finish if you don't have any files available. But this may take a few minutes.");
		link.setBackground(result.getBackground());
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferencesUtil.createPreferenceDialogOn(parent.getShell(), "com.dalnonor.player.preferences.page.library", new String[] {"com.dalnonor.player.preferences.page.library"}, null).open(); //$NON-NLS-1$
			}
		});
		
		return result;
	}
	
	@Override
	public void setFocus() {
	}

	/**
	 * Every controller listener goes through here so dispose can remove it; adding one directly to
	 * the controller would leave it attached after the view closes.
	 */
	private void addPlayListener(MusicPlayerControllerListener listener) {
		fPlayListeners.add(listener);
		fContoller.addPlayListener(listener);
	}

	/**
	 * The constructor's download listener uses this too, so it is removed even if
	 * createPartControl never ran.
	 */
	private void addLibraryListener(ILibrary.LibraryListener listener) {
		fLibraryListeners.add(listener);
		fLibrary.addLibraryListener(listener);
	}

	/**
	 * Removes the listeners this view and its artwork part added, so that no callback reaches the
	 * disposed widgets.
	 */
	@Override
	public void dispose() {
		for (MusicPlayerControllerListener listener : fPlayListeners)
			fContoller.removePlayListener(listener);
		for (ILibrary.LibraryListener listener : fLibraryListeners)
			fLibrary.removeLibraryListener(listener);
		if (fScoreListener != null)
			fMediaList.removeScoreListener(fScoreListener);
		// Null when the info page was never built.
		if (fAlbumArtworkPart != null)
			fAlbumArtworkPart.dispose();
		super.dispose();
	}

	/**
	 * A separator line, then a three-column row into which the connect action and the download and
	 * upload indicators fill themselves in that order.
	 */
	private void createViewStatusBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		composite.setLayoutData(data);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		
		Label seperator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Composite statusBarComposite= new Composite(composite, SWT.NONE);
		statusBarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		layout= new GridLayout(3, false);
		layout.marginHeight= 0;
		layout.marginWidth= 0;
		statusBarComposite.setLayout(layout);

		ConnectAction connectAction = new ConnectAction();
		connectAction.fill(statusBarComposite);
		
		DownloadIndicator downloadIndicator = new DownloadIndicator();
		downloadIndicator.fill(statusBarComposite);

		UploadIndicator uploadIndicator = new UploadIndicator();
		uploadIndicator.fill(statusBarComposite);
	}
}
