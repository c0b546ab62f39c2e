/*
 * Builds the actions and the menu bar of each player window. The workbench calls makeActions
 * before fillMenuBar, so every action is created and stored in a field first, and then placed into
 * File, Controls, Artist, Album, Song, Views, Library and Help menus. Only the quit, about and
 * preferences actions are passed to register(), and the superclass disposes them. The import and
 * export actions are disposed by this class's own dispose(). Seek, volume, rating and view-switch
 * items are built new while the menus are filled and are not kept in fields. The cool bar and
 * status line are left empty.
 */
package com.dalnonor.player.internal.ui;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.internal.ui.actions.AddFolderToLibraryAction;
import com.dalnonor.player.internal.ui.actions.BanArtistAction;
import com.dalnonor.player.internal.ui.actions.ConfigureLibraryAction;
import com.dalnonor.player.internal.ui.actions.CreateIssueAction;
import com.dalnonor.player.internal.ui.actions.DownloadAlbumAction;
import com.dalnonor.player.internal.ui.actions.DownloadDiscographyAction;
import com.dalnonor.player.internal.ui.actions.HelpAction;
import com.dalnonor.player.internal.ui.actions.NextAction;
import com.dalnonor.player.internal.ui.actions.OpenConfigurationDialogAction;
import com.dalnonor.player.internal.ui.actions.PauseAction;
import com.dalnonor.player.internal.ui.actions.PinAlbumAction;
import com.dalnonor.player.internal.ui.actions.PinArtistAction;
import com.dalnonor.player.internal.ui.actions.PlayAction;
import com.dalnonor.player.internal.ui.actions.PlayAlbumAction;
import com.dalnonor.player.internal.ui.actions.PlayArtistAction;
import com.dalnonor.player.internal.ui.actions.PlayFileAction;
import com.dalnonor.player.internal.ui.actions.PlaySongAction;
import com.dalnonor.player.internal.ui.actions.PreviousAction;
import com.dalnonor.player.internal.ui.actions.RateSongAction;
import com.dalnonor.player.internal.ui.actions.SearchAlbumAction;
import com.dalnonor.player.internal.ui.actions.SearchArtistAction;
import com.dalnonor.player.internal.ui.actions.SearchSongAction;
import com.dalnonor.player.internal.ui.actions.SeekAction;
import com.dalnonor.player.internal.ui.actions.ShowAlbumInMusicbrainzAction;
import com.dalnonor.player.internal.ui.actions.ShowArtistInMusicbrainzAction;
import com.dalnonor.player.internal.ui.actions.ShowArtistInWikipediaAction;
import com.dalnonor.player.internal.ui.actions.ShowArtistsOfficialPageAction;
import com.dalnonor.player.internal.ui.actions.StopAction;
import com.dalnonor.player.internal.ui.actions.SwitchViewAction;
import com.dalnonor.player.internal.ui.actions.UpdateAction;
import com.dalnonor.player.internal.ui.actions.VolumeAction;
import com.dalnonor.player.internal.ui.views.SongContextViewContainer;
import com.dalnonor.player.internal.ui.views.artwork.AlbumCoverViewRegistry;
import com.dalnonor.player.ui.EvolutionPlayerUI;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ExportResourcesAction;
import org.eclipse.ui.actions.ImportResourcesAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Standard workbench actions made by ActionFactory for the window; they are created and
	 * registered in makeActions.
	 */
	private ActionFactory.IWorkbenchAction fExitAction;
	private ActionFactory.IWorkbenchAction fAboutAction;
	private ActionFactory.IWorkbenchAction fPreferencesAction;
	private UpdateAction fUpdateAction;

	/**
	 * These two are typed as IAction because fillMenuBar only adds them to a menu.
	 */
	private IAction fShowArtistInWikipediaAction;
	private IAction fShowArtistsOfficialPageAction;

	private IAction fBanArtistAction;
	private ShowArtistInMusicbrainzAction fShowArtistsInMusicbrainzAction;
	private PinArtistAction fPinArtistAction;
	private PinAlbumAction fPinAlbumAction;
	private PlayArtistAction fPlayArtistAction;
	private SearchArtistAction fSearchArtistAction;
	private SearchAlbumAction fSearchAlbumAction;
	private SearchSongAction fSearchSongAction;
	private PlayAlbumAction fPlayAlbumAction;
	private DownloadDiscographyAction fDownloadArtistAction;
	private DownloadAlbumAction fDownloadAlbumAction;
	private PlaySongAction fPlaySongAction;
	private PlayAction fPlayAction;
	private StopAction fStopAction;
	private PauseAction fPauseAction;
	private PreviousAction fPreviousAction;
	private NextAction fNextAction;
	private ShowAlbumInMusicbrainzAction fShowAlbumInMusicbrainzAction;
	private PlayFileAction fPlayFileAction;

	/**
	 * Library actions; the add-folder action is bound to the core library when it is created.
	 */
	private ConfigureLibraryAction fConfigureLibraryAction;
	private AddFolderToLibraryAction fAddFolderToLibraryAction;

	/**
	 * Help and File menu entries; import and export are standard workbench wizards that take the
	 * window.
	 */
	private HelpAction fHelpAction;
	private CreateIssueAction fCreateIssueAction;
	private OpenConfigurationDialogAction fOpenConfigurationDialogAction;
	private ImportResourcesAction fImportAction;
	private ExportResourcesAction fExportAction;

	/**
	 * The configurer gives the advisor its window; actions are built later, in makeActions.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Called once per window, so each window gets its own action instances; the plugin is looked
	 * up once and its music player controller is handed to the play and pin actions below.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		EvolutionPlayerUIPlugin plugin = EvolutionPlayerUIPlugin.getDefault();

		// register() binds the action's key binding and adds it to the actions the superclass
		// disposes with the window.
		fExitAction = ActionFactory.QUIT.create(window);
		register(fExitAction);
		
		// Takes the core library and the controller from EvolutionPlayerUI, while the artist and
		// album actions below take the controller from the plugin.
		fPlayFileAction = new PlayFileAction(EvolutionPlayerCore.getLibrary(), EvolutionPlayerUI.getMusicPlayerController());
		
		// Parented to the window's shell so the dialog it opens belongs to this window.
		fOpenConfigurationDialogAction = new OpenConfigurationDialogAction(window.getShell());

		fAboutAction = ActionFactory.ABOUT.create(window);
		register(fAboutAction);
		
		fPreferencesAction = ActionFactory.PREFERENCES.create(window);
		register(fPreferencesAction);
		
		fHelpAction = new HelpAction();
		fCreateIssueAction = new CreateIssueAction();
		
		// Not registered, so the superclass does not dispose it.
		fUpdateAction = new UpdateAction(window);

		// One structured library instance is shared by the play and pin actions for both artist
		// and album.
		IStructuredLibrary structuredLibrary = EvolutionPlayerCore
				.getStructuredLibrary();
		fPlayArtistAction = new PlayArtistAction(window.getShell(),
				structuredLibrary, plugin.getMusicPlayerContoller());
		// The search actions only need a shell, so they can open their dialogs over this window.
		fSearchArtistAction = new SearchArtistAction(window.getShell());
		fSearchAlbumAction = new SearchAlbumAction(window.getShell());
		fSearchSongAction = new SearchSongAction(window.getShell());
		fShowArtistInWikipediaAction = new ShowArtistInWikipediaAction(window);
		fShowArtistsOfficialPageAction = new ShowArtistsOfficialPageAction(
				window);
		fShowArtistsInMusicbrainzAction = new ShowArtistInMusicbrainzAction(
				window);
		fPinArtistAction = new PinArtistAction(plugin
				.getMusicPlayerContoller(), structuredLibrary);
		fBanArtistAction = new BanArtistAction(window);
		fDownloadArtistAction = new DownloadDiscographyAction(window);
		fPlayAlbumAction = new PlayAlbumAction(window.getShell(),
				structuredLibrary, plugin.getMusicPlayerContoller());
		fShowAlbumInMusicbrainzAction = new ShowAlbumInMusicbrainzAction(
				window);
		fPinAlbumAction = new PinAlbumAction(plugin.getMusicPlayerContoller(),
				structuredLibrary);
		fDownloadAlbumAction = new DownloadAlbumAction(window);
		fPlaySongAction = new PlaySongAction(window.getShell());
		
		// Playback actions take no arguments.
		fPlayAction = new PlayAction();
		fStopAction = new StopAction();
		fPauseAction = new PauseAction();
		fPreviousAction = new PreviousAction();
		fNextAction = new NextAction();
		
		fConfigureLibraryAction = new ConfigureLibraryAction();
		fAddFolderToLibraryAction = new AddFolderToLibraryAction(EvolutionPlayerCore.getLibrary());
		
		// Not registered, so dispose() below releases them explicitly.
		fImportAction = new ImportResourcesAction(window);
		fExportAction = new ExportResourcesAction(window);
	}

	/**
	 * Runs after makeActions, so every action field it adds has already been created.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		SongContextViewContainer songContextViewContainer = EvolutionPlayerUIPlugin
				.getDefault().getSongContextViewContainer();
		// The song context view container gets the menu bar before any menu is built.
		songContextViewContainer.setWorkbenchMenu(menuBar);

		// File and Help use the workbench's standard menu ids so contributions aimed at those
		// standard paths find them; the other menus use plain ids such as "control" or "artist".
		MenuManager fileMenu = new MenuManager("&File",
				IWorkbenchActionConstants.M_FILE);
		MenuManager controlMenu = new MenuManager("&Controls",
				"control");
		MenuManager libraryMenu = new MenuManager("&Library",
				"library");
		MenuManager artistMenu = new MenuManager("&Artist",
				"artist");
		MenuManager albumMenu = new MenuManager("Al&bum",
				"album");
		MenuManager songMenu = new MenuManager("&Song",
				"song");
		MenuManager viewMenu = new MenuManager("&Views",
				"view");
		MenuManager helpMenu = new MenuManager("&Help",
				IWorkbenchActionConstants.M_HELP);

		// Menus appear on the bar in the order they are added, so Library ends up after Views and
		// not in the order the managers were created.
		menuBar.add(fileMenu);
		menuBar.add(controlMenu);
		menuBar.add(artistMenu);
		menuBar.add(albumMenu);
		menuBar.add(songMenu);
		menuBar.add(viewMenu);
		menuBar.add(libraryMenu);
		// Menus contributed from outside are placed at this additions marker, between Library and
		// Help.
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(helpMenu);

		// A separator that comes first in a menu is not shown, so File opens directly with the
		// preferences entry.
		fileMenu.add(new Separator());
		fileMenu.add(fPreferencesAction);
		fileMenu.add(fOpenConfigurationDialogAction);
		fileMenu.add(new Separator());
		fileMenu.add(fPlayFileAction);
		fileMenu.add(new Separator());
		fileMenu.add(fExportAction);
		fileMenu.add(fImportAction);
		fileMenu.add(new Separator());
		// Each menu's additions marker is where outside contributions are inserted; in File it
		// sits just above Exit.
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new Separator());
		fileMenu.add(fExitAction);
		
		controlMenu.add(fPlayAction);
		controlMenu.add(fStopAction);
		controlMenu.add(fPauseAction);
		controlMenu.add(fPreviousAction);
		controlMenu.add(fNextAction);
		// Seek and volume are cascading submenus under Controls, placed after the five playback
		// entries.
		addSeekMenu(controlMenu);
		addVolumeMenu(controlMenu);
		controlMenu.add(new Separator());
		controlMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		libraryMenu.add(fConfigureLibraryAction);
		libraryMenu.add(fAddFolderToLibraryAction);
		libraryMenu.add(new Separator());
		libraryMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		artistMenu.add(fPlayArtistAction);
		artistMenu.add(fSearchArtistAction);
		artistMenu.add(new Separator());
		artistMenu.add(fPinArtistAction);
		artistMenu.add(fDownloadArtistAction);
		artistMenu.add(fBanArtistAction);
		artistMenu.add(new Separator());
		artistMenu.add(fShowArtistInWikipediaAction);
		artistMenu.add(fShowArtistsOfficialPageAction);
		artistMenu.add(fShowArtistsInMusicbrainzAction);
		// The named "decorations" separator gives contributions a fixed anchor in the menu, apart
		// from the additions group further down.
		artistMenu.add(new Separator("decorations"));
		artistMenu.add(new Separator());
		artistMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

		albumMenu.add(fPlayAlbumAction);
		albumMenu.add(fSearchAlbumAction);
		albumMenu.add(new Separator());
		albumMenu.add(fPinAlbumAction);
		albumMenu.add(fDownloadAlbumAction);
		albumMenu.add(new Separator());
		albumMenu.add(fShowAlbumInMusicbrainzAction);
		albumMenu.add(new Separator("decorations"));
		albumMenu.add(new Separator());
		albumMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

		songMenu.add(fPlaySongAction);
		songMenu.add(fSearchSongAction);
		songMenu.add(new Separator());
		// The five rating entries are added straight into the Song menu, not into a submenu.
		fillRateMenu(songMenu);
		songMenu.add(new Separator("decorations"));
		songMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		
		// One entry is added per registered cover view, followed by the "viewActions" anchor for
		// contributed view actions.
		createViewActions(viewMenu);
		viewMenu.add(new Separator("viewActions"));
		viewMenu.add(new Separator());
		viewMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

		helpMenu.add(fHelpAction);
		helpMenu.add(fCreateIssueAction);
		helpMenu.add(new Separator());
		helpMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		// Update is placed after Help's additions marker, so contributed items appear above it.
		helpMenu.add(fUpdateAction);
		helpMenu.add(new Separator());
		helpMenu.add(fAboutAction);
	}

	
	/**
	 * Adds a "Seek" submenu (id "seek.menu") with nine entries at 10, 20 … 90; each SeekAction
	 * gets its label and the percentage as an int.
	 */
	private void addSeekMenu(MenuManager controlMenu) {
		MenuManager seekMenu = new MenuManager("Seek","seek.menu");
		
		seekMenu.add(new SeekAction("Seek to 10%",10));
		seekMenu.add(new SeekAction("Seek to 20%",20));
		seekMenu.add(new SeekAction("Seek to 30%",30));
		seekMenu.add(new SeekAction("Seek to 40%",40));
		seekMenu.add(new SeekAction("Seek to 50%",50));
		seekMenu.add(new SeekAction("Seek to 60%",60));
		seekMenu.add(new SeekAction("Seek to 70%",70));
		seekMenu.add(new SeekAction("Seek to 80%",80));
		seekMenu.add(new SeekAction("Seek to 90%",90));
		
		controlMenu.add(seekMenu);
	}

	/**
	 * Adds a "Volume" submenu (id "volume.menu") with eleven entries: Mute at 0, then a separator,
	 * then 10 through 100 in steps of 10.
	 */
	private void addVolumeMenu(MenuManager controlMenu) {
		MenuManager volumeMenu = new MenuManager("Volume","volume.menu");
		
		volumeMenu.add(new VolumeAction("Mute",0));
		volumeMenu.add(new Separator());
		volumeMenu.add(new VolumeAction("Set volume to 10%",10));
		volumeMenu.add(new VolumeAction("Set volume to 20%",20));
		volumeMenu.add(new VolumeAction("Set volume to 30%",30));
		volumeMenu.add(new VolumeAction("Set volume to 40%",40));
		volumeMenu.add(new VolumeAction("Set volume to 50%",50));
		volumeMenu.add(new VolumeAction("Set volume to 60%",60));
		volumeMenu.add(new VolumeAction("Set volume to 70%",70));
		volumeMenu.add(new VolumeAction("Set volume to 80%",80));
		volumeMenu.add(new VolumeAction("Set volume to 90%",90));
		volumeMenu.add(new VolumeAction("Set volume to 100%",100));
		
		controlMenu.add(volumeMenu);
	}

	/**
	 * Adds one RateSongAction per rating, from VERY_GOOD at the top down to VERY_BAD.
	 */
	private void fillRateMenu(MenuManager manager) {
		manager.add(new RateSongAction(RateSongAction.Rating.VERY_GOOD));
		manager.add(new RateSongAction(RateSongAction.Rating.GOOD));
		manager.add(new RateSongAction(RateSongAction.Rating.MEDIUM));
		manager.add(new RateSongAction(RateSongAction.Rating.BAD));
		manager.add(new RateSongAction(RateSongAction.Rating.VERY_BAD));
	}

	/**
	 * Nothing is added here; ApplicationWorkbenchWindowAdvisor hides the cool bar and the status
	 * line anyway.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
	}

	protected void fillStatusLine(IStatusLineManager statusLine) {
	}
	
	/**
	 * The superclass disposes only the actions passed to register(), so the import and export
	 * actions, which listen to the window's selection, are disposed here.
	 */
	public void dispose() {
		super.dispose();
		fImportAction.dispose();
		fExportAction.dispose();
	}
	
	/**
	 * Builds one SwitchViewAction per cover view, in the order the registry returns them, each
	 * tied to the shared song context view container; if there are no cover views, only the
	 * separators that follow in fillMenuBar remain.
	 */
	private void createViewActions(MenuManager viewMenu) {
		SongContextViewContainer songContextViewContainer = EvolutionPlayerUIPlugin
				.getDefault().getSongContextViewContainer();
		
		AlbumCoverViewRegistry.CoverViewDescription[] views = AlbumCoverViewRegistry.getDefault().getCoverViews();
		for (AlbumCoverViewRegistry.CoverViewDescription view: views) {
			SwitchViewAction action = new SwitchViewAction(view,songContextViewContainer);
			viewMenu.add(action);
		}
	}

}
