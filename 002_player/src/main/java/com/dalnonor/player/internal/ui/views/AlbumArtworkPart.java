/*
 * Shows album artwork for the current song in one of several switchable cover views, and keeps
 * related actions in the view, artist, album and song menus of the workbench. The constructor
 * picks the providers, decorators and active cover view, and create builds the controls and then
 * activates that view, so create must run before populate. populate asks the providers in order
 * for artwork they already have; when none has any, it schedules a background download job, and a
 * delayed decorator job gathers badges. Both jobs report back through setImage and decorate, which
 * store the result in the fCurrent fields and update the UI. activateView replays those fields, so
 * a newly shown view gets the current artwork, message and decorations.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.PathUtils;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.SwitchViewAction;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;
import com.dalnonor.player.internal.ui.views.artwork.AlbumArtworkCache;
import com.dalnonor.player.internal.ui.views.artwork.AlbumArtworkProviderRegistry;
import com.dalnonor.player.internal.ui.views.artwork.AlbumCoverViewRegistry;
import com.dalnonor.player.internal.ui.views.artwork.AlbumCoverViewRegistry.CoverViewDescription;
import com.dalnonor.player.ui.artwork.ActionPosition;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;
import com.dalnonor.player.ui.artwork.AlbumArtworkProvider;
import com.dalnonor.player.ui.artwork.AlbumCoverView;
import com.dalnonor.player.ui.artwork.SongContextView;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.part.PageBook;

public class AlbumArtworkPart {

	/**
	 * Providers in lookup order. populate and the download job both act on the first provider that
	 * gives a result.
	 */
	private final AlbumArtworkProvider[] fAlbumArtworkProviders;
	/**
	 * Registered decorators, followed by fNewDownloadDecorator as the last entry.
	 */
	private final AlbumArtworkDecorator[] fAlbumArtworkDecorators;

	private final CoverViewDescription[] fCoverViewDescriptions;

	private final NewDownloadDecorator fNewDownloadDecorator;

	/**
	 * Maps each cover view description to its page in fPageBook. create fills it and activateView
	 * reads it.
	 */
	private final HashMap<AlbumCoverViewRegistry.CoverViewDescription, Composite> fCoverViewControls;
	/**
	 * Actions this part put into the view menu, kept so the next fill can remove them by id. The
	 * list is also the lock for fillViewActionsMenu.
	 */
	private final ArrayList<Action> fViewActions = new ArrayList<Action>();
	/**
	 * Actions added to the four menus for the main artwork action and for decorations. It may hold
	 * one action several times, once per position.
	 */
	private final ArrayList<Action> fDecorationActions = new ArrayList<Action>();

	private PageBook fPageBook;
	private SwitchViewAction[] fSwitchViewActions;
	private Job fArtworkJob;
	private Job fDecoratorJob;

	private CoverViewDescription fActiveCoverViewDescription;
	private SongContextView fActiveContextView;

	private final SongContextViewContainer fContainer;
	private final PlayAdapter fPlayListener;

	private LocalMediaInfo fCurrentInfo; // current SI in use
	private URL fCurrentImage; // current artwork in use
	private String fCurrentMessage; // current message in use
	private Action fCurrentAction; // current action in use
	private AlbumArtworkDecorator.Decoration[] fCurrentDecorations; // current decorations in use
	private ToolBarManager fViewToolBarManager;
	private ActionPosition[] fCurrentActionPosition;

	public AlbumArtworkPart(String activeArtworkViewId) {

		fContainer = EvolutionPlayerUIPlugin.getDefault().getSongContextViewContainer();
		fContainer.setAlbumArtworkPart(this);
		// hook listener for play so that we can add actions to menu of application
		MusicPlayerContoller contoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		// On play start and stop, the container is switched on or off and both menus are rebuilt
		// on the UI thread. fillViewActionsMenu adds view actions only while the container is
		// active, so stopping clears them from the view menu.
		fPlayListener = new PlayAdapter() {
			@Override
			public void started() {
				fContainer.activate();
				DisplayUtils.syncExec(new Runnable() {
					@Override
					public void run() {
						fillViewActionsMenu();
						fillDecorationsMenu(fCurrentDecorations, fCurrentAction, fCurrentActionPosition);
					}
				});
			}

			@Override
			public void stopped() {
				fContainer.deactivate();
				DisplayUtils.syncExec(new Runnable() {
					@Override
					public void run() {
						fillViewActionsMenu();
						fillDecorationsMenu(fCurrentDecorations, fCurrentAction, fCurrentActionPosition);
					}
				});
			}
		};
		contoller.addPlayListener(fPlayListener);

		fAlbumArtworkProviders = AlbumArtworkProviderRegistry.getArtworkProviders();
		// the Amazon provider is sorted behind all other providers
		Arrays.sort(fAlbumArtworkProviders, new Comparator<AlbumArtworkProvider>() {

			@Override
			public int compare(AlbumArtworkProvider o1, AlbumArtworkProvider o2) {
				// Only the class name suffix is checked, and two other providers compare as equal.
				// The object sort is stable, so they keep registry order.
				if (o1.getClass().getName().endsWith("AmazonAlbumArtworkProvider"))
					return 1;
				if (o2.getClass().getName().endsWith("AmazonAlbumArtworkProvider"))
					return -1;
				return 0;
			}
		});
		AlbumArtworkDecorator[] decorators = AlbumArtworkProviderRegistry.getArtworkDecorators();

		// The extra slot makes the new-download badge decorator run after every registered
		// decorator.
		fAlbumArtworkDecorators = new AlbumArtworkDecorator[decorators.length + 1];
		System.arraycopy(decorators, 0, fAlbumArtworkDecorators, 0, decorators.length);
		fNewDownloadDecorator = new NewDownloadDecorator();
		fAlbumArtworkDecorators[decorators.length] = fNewDownloadDecorator;

		fCoverViewControls = new HashMap<CoverViewDescription, Composite>();
		fCoverViewDescriptions = AlbumCoverViewRegistry.getDefault().getCoverViews();

		// With no id given, the simple cover view is used. If no description matches the id, the
		// first one, the simple cover view, is used as the container does.
		if (activeArtworkViewId == null)
			activeArtworkViewId = "album.cover.view.simple";
		for (CoverViewDescription coverViewDescription : fCoverViewDescriptions) {
			if (activeArtworkViewId.equals(coverViewDescription.getID())) {
				fActiveCoverViewDescription = coverViewDescription;
			}
		}
		if (fActiveCoverViewDescription == null)
			fActiveCoverViewDescription = fCoverViewDescriptions[0];
		// The container learns the active view here, before any controls exist.
		fContainer.notifyActivation(fActiveCoverViewDescription);
	}

	/**
	 * Builds the three-column area. It must run before populate or activateView, because
	 * activateView needs fPageBook, fCoverViewControls and fViewToolBarManager, which are set up
	 * here.
	 */
	public void create(Composite parent) {

		// we split the area into 3 columns
		// column 2 will hold the current view
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);

		Composite leftToolBarControl = new Composite(composite, SWT.NONE);
		leftToolBarControl.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
		GridLayout leftLayout = new GridLayout(1, false);
		leftLayout.marginHeight = 0;
		leftLayout.marginWidth = 0;
		leftToolBarControl.setLayout(leftLayout);

		ToolBar toolbar = createToolBar(leftToolBarControl);

		Composite center = new Composite(composite, SWT.NONE);
		center.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		FillLayout centerLayout = new FillLayout();
		centerLayout.marginHeight = 0;
		centerLayout.marginWidth = 0;
		center.setLayout(centerLayout);

		// One page is created per description up front, but each view's content is created only
		// when that view is first activated.
		fPageBook = new PageBook(center, SWT.NONE);
		for (CoverViewDescription desc : fCoverViewDescriptions) {
			Composite coverViewControl = new Composite(fPageBook, SWT.NONE);
			coverViewControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout viewLayout = new GridLayout(1, false);
			viewLayout.marginHeight = 0;
			viewLayout.marginWidth = 0;
			coverViewControl.setLayout(viewLayout);
			fCoverViewControls.put(desc, coverViewControl);
		}

		Composite rightToolBarControl = new Composite(composite, SWT.NONE);
		GridLayout rightLayout = new GridLayout(1, false);
		rightLayout.marginHeight = 0;
		rightLayout.marginWidth = 0;
		rightToolBarControl.setLayout(rightLayout);

		// force the column width to a standard of the leftsided toolbar width
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BOTTOM, false, false);
		gridData.widthHint = toolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		rightToolBarControl.setLayoutData(gridData);

		// createViewToolBar must run before activateView, which fills fViewToolBarManager.
		createViewToolBar(rightToolBarControl);

		activateView(fActiveCoverViewDescription);
	}

	/**
	 * Switches the page book to the view of the given description and creates that view the first
	 * time. The side toolbar, view menu and container then follow the new view, and the stored
	 * artwork, message and decorations are replayed into it.
	 */
	public void activateView(CoverViewDescription description) {

		if (fActiveContextView != null) {
			fActiveContextView.deactivate();
		}

		fActiveCoverViewDescription = description;
		final Composite control = fCoverViewControls.get(fActiveCoverViewDescription);

		// When the description holds no view yet, the view is created and its content built inside
		// a SafeRunner. Any exception there swaps in an ErrorView showing the exception, after
		// disposing whatever widgets the failed view left on the page.
		if (fActiveCoverViewDescription.getView() == null) {
			SafeRunner.run(new ISafeRunnable() {
				@Override
				public void run() throws Exception {
					fActiveContextView = fActiveCoverViewDescription.createView();
					fActiveContextView.createContent(control);
				}

				@Override
				public void handleException(Throwable exception) {
					fActiveContextView = new ErrorView(exception, fActiveCoverViewDescription);
					// dispose all the composite // and recreate everything
					for (Control element : control.getChildren()) {
						element.dispose();
					}
					fActiveContextView.createContent(control);
				}
			});
		} else {
			fActiveContextView = fActiveCoverViewDescription.getView();
		}

		// The side toolbar is rebuilt for the new view, so the actions of the previous view
		// disappear from it.
		fViewToolBarManager.removeAll();
		for (Action action : fActiveContextView.getToolBarActions()) {
			fViewToolBarManager.add(action);
		}
		fViewToolBarManager.update(true);

		fillViewActionsMenu();
		fActiveContextView.activate();
		fPageBook.showPage(control);
		fContainer.notifyActivation(fActiveCoverViewDescription);
		// The last result is replayed only if one was set. Before the first populate both fields
		// are null, and the view keeps its empty state.
		if (fCurrentImage != null || fCurrentMessage != null) {
			setImage(fCurrentImage, fCurrentMessage, fCurrentAction, fCurrentActionPosition);
		}
		if (fCurrentDecorations != null) {
			decorate(fCurrentDecorations);
		}
	}

	/**
	 * Creates a vertical toolbar with one SwitchViewAction per description and checks the active
	 * one. The actions are kept in fSwitchViewActions in description order.
	 */
	private ToolBar createToolBar(Composite parent) {
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.VERTICAL);
		toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		fSwitchViewActions = new SwitchViewAction[fCoverViewDescriptions.length];
		ToolBarManager manager = new ToolBarManager(toolbar);
		for (int i = 0; i < fCoverViewDescriptions.length; i++) {
			CoverViewDescription description = fCoverViewDescriptions[i];
			SwitchViewAction action = new SwitchViewAction(description, fContainer);
			manager.add(action);
			if (fActiveCoverViewDescription.equals(description)) {
				action.setChecked(true);
			}
			fSwitchViewActions[i] = action;
		}

		manager.update(true);
		manager.createControl(parent);
		return toolbar;
	}

	private void createViewToolBar(Composite parent) {
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.VERTICAL);
		toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		fViewToolBarManager = new ToolBarManager(toolbar);
		fViewToolBarManager.createControl(parent);
	}

	/**
	 * The flag is read when a decorator job runs, so the badge changes only then, not immediately.
	 */
	public void setNewDownload(boolean isNewDownload) {
		fNewDownloadDecorator.setEnabled(isNewDownload);
	}

	/**
	 * Cancels the jobs of the previous song, clears its decorations and schedules a new decorator
	 * job. Providers are then asked in order for artwork they have at hand, and the first non-null
	 * answer is shown and ends the call. Otherwise a retrieving message is shown and the download
	 * job asks them again with findArtwork.
	 */
	public void populate(final LocalMediaInfo info) {

		fCurrentInfo = info;

		if (fArtworkJob != null)
			fArtworkJob.cancel();
		if (fDecoratorJob != null)
			fDecoratorJob.cancel();

		// Removes the previous song's badges and decoration menu entries right away. The decorator
		// job supplies new ones later.
		decorate(new AlbumArtworkDecorator.Decoration[0]);

		fDecoratorJob = new ArtworkDecoratorJob(fAlbumArtworkDecorators);
		fDecoratorJob.setSystem(true);
		// System jobs stay out of the progress views. Because of the 1000 ms delay, a quick
		// following populate cancels this job before it runs.
		fDecoratorJob.schedule(1000);

		for (final AlbumArtworkProvider provider : fAlbumArtworkProviders) {

			// synchronous lookup before the download job is scheduled
			final AlbumArtworkProvider.ArtworkSearchSuccess[] artwork = new AlbumArtworkProvider.ArtworkSearchSuccess[1];

			// A provider that throws is logged, and the loop moves on to the next provider.
			SafeRunner.run(new ISafeRunnable() {

				@Override
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}

				@Override
				public void run() throws Exception {
					if (provider.canHandle(info)) {
						artwork[0] = provider.getArtwork(info);
					}
				}
			});
			if (artwork[0] != null) {
				setImage(artwork[0].getImage(), artwork[0].getAction(), artwork[0].getActionPositions());
				return;
			}
		}

		setUnknownImage("Retrieving artwork");
		fArtworkJob = new ArtworkDownloadJob("Retrieving Artwork", info, fAlbumArtworkProviders);
		fArtworkJob.setSystem(true);
		fArtworkJob.schedule();
	}

	public String getActiveViewID() {
		return fActiveCoverViewDescription.getID();
	}

	/**
	 * Removes the play listener that the constructor added; the owning view calls this when it is
	 * disposed.
	 */
	public void dispose() {
		EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller().removePlayListener(fPlayListener);
	}

	private void setImage(final URL image, final Action action, final ActionPosition[] positions) {
		setImage(image, null, action, positions);
	}

	private void setUnknownImage(final String message) {
		setImage(null, message, null, null);
	}

	/**
	 * Stores the result in the fCurrent fields before updating the UI, so activateView can replay
	 * it later. The UI update goes through DisplayUtils.syncExec. Only an AlbumCoverView shows
	 * artwork or the message; other views just receive the current song.
	 */
	private void setImage(final URL image, final String message, final Action action, final ActionPosition[] positions) {
		fCurrentImage = image;
		fCurrentMessage = message;
		fCurrentAction = action;
		fCurrentActionPosition = positions;
		DisplayUtils.syncExec(new Runnable() {
			@Override
			public void run() {
				fillDecorationsMenu(fCurrentDecorations, fCurrentAction, fCurrentActionPosition);

				fActiveContextView.setCurrentSong(fCurrentInfo);
				if (!(fActiveContextView instanceof AlbumCoverView))
					return;
				final AlbumCoverView albumView = (AlbumCoverView) fActiveContextView;
				// Without an image, the message is shown instead, even when it is null, as after
				// setUnknownImage(null).
				if (image != null) {
					albumView.setArtwork(image, action);
				} else {
					albumView.setFailureMessage(message);
				}
			}
		});
	}

	/**
	 * Records the decorations for replay by activateView and applies them on the UI thread. The
	 * menu entries are refreshed for any view, but only an AlbumCoverView draws the badges.
	 */
	private void decorate(final AlbumArtworkDecorator.Decoration[] decorations) {
		fCurrentDecorations = decorations;
		DisplayUtils.syncExec(new Runnable() {
			@Override
			public void run() {
				fillDecorationsMenu(decorations, fCurrentAction, fCurrentActionPosition);

				if (!(fActiveContextView instanceof AlbumCoverView))
					return;
				final AlbumCoverView albumView = (AlbumCoverView) fActiveContextView;
				albumView.decorate(decorations);
			}
		});
	}

	/**
	 * Removes the view actions added last time. Then, only while the container is active, it adds
	 * the toolbar actions of the active view to the viewActions group of the view menu, and to the
	 * side toolbar if they are missing there.
	 */
	private void fillViewActionsMenu() {
		// fill context of view with the actions that the view provides
		synchronized (fViewActions) {
			IMenuManager viewMenu = fContainer.getWorkbenchMenu().findMenuUsingPath("view");
			for (Action action : fViewActions) {
				viewMenu.remove(action.getId());
			}
			fViewActions.clear();
			Action[] actions = fActiveContextView.getToolBarActions();
			if (actions.length > 0 && fContainer.isActive()) {
				for (Action action : actions) {
					// The removal above goes by id, so every added action needs one. A random UUID
					// is assigned when the view left the id empty.
					if (action.getId() == null)
						action.setId(UUID.randomUUID().toString());
					// activateView has put the action on the side toolbar already.
					boolean onToolBar = false;
					// This identity check over the toolbar items keeps the same action from being
					// added twice.
					for (IContributionItem item : fViewToolBarManager.getItems())
						onToolBar |= item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() == action;
					if (!onToolBar)
						fViewToolBarManager.add(action);
					viewMenu.appendToGroup("viewActions", action);
					fViewActions.add(action);
				}
			}
			viewMenu.update(true);
		}
	}

	/**
	 * Removes earlier decoration entries from all four menus. It then adds the main artwork action
	 * at each of its positions and each decoration action at its own positions.
	 * mainActionPositions must be non-null whenever mainAction is; setUnknownImage passes null for
	 * both.
	 */
	private void fillDecorationsMenu(AlbumArtworkDecorator.Decoration[] decorations, Action mainAction,
			ActionPosition[] mainActionPositions) {
		IMenuManager viewMenu = fContainer.getWorkbenchMenu().findMenuUsingPath("view");
		IMenuManager artistMenu = fContainer.getWorkbenchMenu().findMenuUsingPath("artist");
		IMenuManager albumMenu = fContainer.getWorkbenchMenu().findMenuUsingPath("album");
		IMenuManager songMenu = fContainer.getWorkbenchMenu().findMenuUsingPath("song");

		for (Action action : fDecorationActions) {
			viewMenu.remove(action.getId());
			artistMenu.remove(action.getId());
			albumMenu.remove(action.getId());
			songMenu.remove(action.getId());
		}
		fDecorationActions.clear();

		if (mainAction != null) {
			for (ActionPosition actionPosition : mainActionPositions) {
				addAction(mainAction, actionPosition, viewMenu, artistMenu, albumMenu, songMenu);
			}
		}

		// decorations is null before the first decorate call. The main action has been added at
		// this point already.
		if (decorations == null)
			return;

		for (AlbumArtworkDecorator.Decoration decoration : decorations) {
			Action action = decoration.getAction();
			// Decorations without an action only draw a badge, as the new-download one does.
			if (action == null)
				continue;
			for (ActionPosition actionPosition : decoration.getActionPositions()) {
				addAction(action, actionPosition, viewMenu, artistMenu, albumMenu, songMenu);
			}
		}

	}

	/**
	 * ARTIST, ALBUM and SONG positions go to the decorations group of their menu. VIEW_MENU goes
	 * to the viewActions group of the view menu, which it shares with fillViewActionsMenu.
	 * Recording the action in fDecorationActions lets the next fill remove it by id.
	 */
	private void addAction(Action action, ActionPosition actionPosition, IMenuManager viewMenu,
			IMenuManager artistMenu, IMenuManager albumMenu, IMenuManager songMenu) {

		if (action.getId() == null)
			action.setId(UUID.randomUUID().toString());

		fDecorationActions.add(action);

		switch (actionPosition) {
		case ARTIST_MENU:
			artistMenu.appendToGroup("decorations", action);
			break;
		case ALBUM_MENU:
			albumMenu.appendToGroup("decorations", action);
			break;
		case SONG_MENU:
			songMenu.appendToGroup("decorations", action);
			break;
		case VIEW_MENU:
			viewMenu.appendToGroup("viewActions", action);
			break;
		}
	}

	/**
	 * Downloads artworkURL into folder under the name artistPath_albumPath plus the extension from
	 * the URL. For example, artist path 'A', album path 'B' and URL file '/img/cover.png' give
	 * 'A_B.png'. An existing file of that name is overwritten.
	 */
	public static File loadImage(MediaInfo info, URL artworkURL, String folder) throws IOException {
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(artworkURL.openStream());
			// '&' is removed from both name parts.
			String artistPath = PathUtils.getArtistPath(info).replace("&", "");
			String albumPath = PathUtils.getAlbumPath(info).replace("&", "");
			String urlFileName = artworkURL.getFile();
			String ext;
			// getFile includes any query string, so the extension is everything from the last dot.
			// With no dot, '.jpg' is used.
			int index = urlFileName.lastIndexOf('.');
			if (index == -1) {
				ext = ".jpg";
			} else {
				ext = urlFileName.substring(index);
			}
			File file = new File(folder, artistPath + "_" + albumPath + ext);
			createFolders(file.getParentFile());
			DataOutputStream outFile = new DataOutputStream(new FileOutputStream(file));
			try {
				byte[] buf = new byte[4096];
				int read = stream.read(buf);
				// Copies 4096-byte chunks until read returns 0, or -1 at the end of the stream.
				while (read > 0) {
					outFile.write(buf, 0, read);
					read = stream.read(buf);
				}
				outFile.flush();
			} finally {
				outFile.close();
			}
			return file;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Creates the given directory and any missing ancestors, outermost first. A relative path
	 * without a parent folder stops at itself.
	 */
	private static void createFolders(File file) {
		// Example: for /a/b/c with only /a present, the recursion creates /a/b and then /a/b/c.
		// The result of mkdir is ignored, so a folder that already exists does no harm.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			createFolders(file.getParentFile());
		}
		file.mkdir();
	}

	/**
	 * Runs every decorator in array order against one fresh DecorationTarget and publishes what
	 * they collected in a single decorate call. A cancel seen after any decorator returns without
	 * publishing. The job reads fCurrentInfo when it runs, not the info populate was given.
	 */
	private final class ArtworkDecoratorJob extends Job {
		private final AlbumArtworkDecorator[] fDecorators;

		public ArtworkDecoratorJob(AlbumArtworkDecorator[] decorators) {
			super("Artwork Decorator");
			fDecorators = decorators;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			DecorationTarget target = new DecorationTarget();
			for (AlbumArtworkDecorator decorator : fDecorators) {
				decorator.decorate(fCurrentInfo, target, monitor);
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
			}

			decorate(target.getDecorations());

			return Status.OK_STATUS;
		}
	}

	/**
	 * Tries each provider that can handle the song with findArtwork. A success whose image becomes
	 * a local file is cached and shown, and a failure shows its message; either one ends the job.
	 * A null result shows an empty unknown image and moves on, as does a success whose file cannot
	 * be made. When no provider settles it, the unknown image is shown.
	 */
	private final class ArtworkDownloadJob extends Job {
		private final LocalMediaInfo fInfo;
		private final AlbumArtworkProvider[] fProviders;
		private final AlbumArtworkCache fAlbumCache;

		private ArtworkDownloadJob(String name, LocalMediaInfo info, AlbumArtworkProvider[] providers) {
			super(name);
			fInfo = info;
			fProviders = providers;
			fAlbumCache = EvolutionPlayerUIPlugin.getDefault().getAlbumArtworkCache();
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;

			for (AlbumArtworkProvider provider : fProviders) {
				if (!provider.canHandle(fInfo))
					continue;

				AlbumArtworkProvider.ArtworkSearchResult result = provider.findArtwork(fInfo, monitor);
				// A cancel here returns before any UI update, so a newer populate is not
				// overwritten by this job.
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				if (result == null) {
					setUnknownImage(null);
				} else if (result instanceof AlbumArtworkProvider.ArtworkSearchSuccess) {
					AlbumArtworkProvider.ArtworkSearchSuccess success = (AlbumArtworkProvider.ArtworkSearchSuccess) result;
					File file = createFile(success.getImage(), new SubProgressMonitor(monitor, 10));
					if (file == null)
						continue;

					// The file is cached under the album and artist derived from the song before
					// it is shown.
					fAlbumCache.put(file, Album.createFromMedia(fInfo), Artist.createFromMedia(fInfo));
					try {
						setImage(file.toURI().toURL(), success.getAction(), success.getActionPositions());
					} catch (MalformedURLException e) {
						EvolutionPlayerUIPlugin.log(e);
					}
					return Status.OK_STATUS;
				} else if (result instanceof AlbumArtworkProvider.ArtworkSearchFailure) {
					AlbumArtworkProvider.ArtworkSearchFailure failure = (AlbumArtworkProvider.ArtworkSearchFailure) result;
					setImage(null, failure.getMessage(), failure.getAction(), failure.getActionPositions());
					return Status.OK_STATUS;
				}
			}
			setUnknownImage(null);
			return Status.OK_STATUS;
		}

		/** does not report progress; the monitor is unused */
		private File createFile(URL image, IProgressMonitor monitor) {
			// An image URL naming an existing local file is used as is. toURI can throw
			// URISyntaxException, and File(URI) throws IllegalArgumentException for a non-file
			// URI; both fall through to a download.
			try {
				File file = new File(image.toURI());
				if (file.exists())
					return file;
			} catch (URISyntaxException ignored) {

			} catch (IllegalArgumentException e) {

			}

			try {
				// Downloads into the directory from the album artwork preference. An IOException
				// yields null, so the job tries the next provider.
				return AlbumArtworkPart.loadImage(fInfo, image,
						EvolutionPlayerPreferencesAccess.getStringPreference("com.dalnonor.player.album_artwork_directory"));
			} catch (IOException ignored) {
				return null;
			}
		}
	}

	/**
	 * Takes the place of a cover view whose creation threw. It shows the exception's message and
	 * stack trace in a read-only text field, does nothing in its other methods and contributes no
	 * toolbar actions.
	 */
	private static final class ErrorView extends SongContextView {

		private final Throwable fException;

		public ErrorView(Throwable exception, CoverViewDescription description) {
			fException = exception;
		}

		@Override
		public void activate() {
		}

		@Override
		public Control createContent(Composite parent) {
			Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
			text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			String trace = getTrace();
			text.setText("An error occurred when creating the view. "
					+ "Please report a bug at 'http://media-app.example/issues'\n\n"
					+ fException.getLocalizedMessage() + "\n" + trace);
			return text;
		}

		private String getTrace() {
			StringBuilder result = new StringBuilder();
			// One frame is written per line; causes are not included.
			for (StackTraceElement element : fException.getStackTrace()) {
				result.append(element.toString());
				result.append('\n');
			}
			return result.toString();
		}

		@Override
		public void deactivate() {
		}

		@Override
		public void setCurrentSong(MediaInfo info) {
		}

		@Override
		public Action[] getToolBarActions() {
			return new Action[0];
		}

		@Override
		public void initialize(IInitializationData data) {
		}

	}

	/**
	 * Adds a top-left badge, without an action or menu positions, only while enabled.
	 * setNewDownload toggles it. The badge image is created once, when the class is initialized,
	 * and shared by all these decorations.
	 */
	static final class NewDownloadDecorator extends AlbumArtworkDecorator {

		private NewDownloadDecorator() {
		}

		static final Image NEW_DOWNLOAD_IMAGE = EvolutionPlayerUIPlugin.getImageDescriptor(
				"icons/new-download.png").createImage();
		private boolean fIsEnabled;

		@Override
		public void decorate(MediaInfo info, IDecorationTarget target, IProgressMonitor monitor) {
			if (!fIsEnabled)
				return;
			target.decorate(new Decoration() {

				@Override
				public Image getImage() {
					return NEW_DOWNLOAD_IMAGE;
				}

				@Override
				public Position getPosition() {
					return Position.TOP_LEFT;
				}

				@Override
				public Action getAction() {
					return null;
				}

				@Override
				public ActionPosition[] getActionPositions() {
					return new ActionPosition[0];
				}
			});
		}

		public void setEnabled(boolean isEnabled) {
			fIsEnabled = isEnabled;
		}

	}

}
