/*
 * A preference page that shows the banned artists in a table and lets the user stage removals and
 * additions before committing them. Staged changes live in two lists: a viewer filter hides
 * artists staged for removal, and the content provider shows staged additions ahead of the
 * client's current ban list. The client is changed only when OK or Apply calls apply(). That
 * method unbans the removed artists and drops their VERY_BAD song scores, then bans the added
 * artists and gives their unscored songs a VERY_BAD score. Cancel discards staged removals.
 */
package com.dalnonor.player.internal.ui.preferences;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.ui.DisplayUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class BannedArtistsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Client from the core plugin, fetched once in the constructor; it supplies the ban list, the
	 * local library and the score board used in apply().
	 */
	private final Client fClient;
	/**
	 * Artist names staged for unbanning; the table filter hides them, and createContents and
	 * performCancel clear them.
	 */
	private final ArrayList<String> fRemoved;
	/**
	 * Artist names picked in the Add dialog; the content provider shows them in the table and
	 * apply() bans them.
	 */
	private final ArrayList<String> fAdded;
	
	public BannedArtistsPreferencePage() {
		super();
		
		fClient = CorePlugin.getDefault().getClient();
		fRemoved = new ArrayList<String>();
		fAdded = new ArrayList<String>();
	}
	
	public void init(IWorkbench workbench) {
		// intentionally blank
	}

	@Override
	protected Control createContents(Composite parent) {
		// Starts each freshly built page with no hidden rows, so the table shows the full stored
		// list plus any staged additions.
		fRemoved.clear();
		
		Composite result = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = convertWidthInCharsToPixels(75);
		gridData.heightHint = convertHeightInCharsToPixels(15);
		result.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		result.setLayout(layout);
		
		Composite header = new Composite(result, SWT.BORDER);
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		header.setLayout(new GridLayout(1, false));
		header.setBackground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		header.setForeground(DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		
		Label description = new Label(header, SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		layoutData.widthHint = convertWidthInCharsToPixels(75);
		description.setLayoutData(layoutData);
		description.setText(
				"You can manage banned artists on this dialog. Songs from banned artists " +
				"are never played and never downloaded by the Evolution Player."
		);
		description.setBackground(header.getBackground());
		description.setForeground(header.getForeground());

		Label label = new Label(result, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Composite composite = new Composite(result, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		final TableViewer viewer = new TableViewer(composite);
		Table table = viewer.getTable();
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.widthHint = convertWidthInCharsToPixels(40);
		table.setLayoutData(layoutData);
		// Puts staged additions ahead of the input array; with no additions the input comes back
		// unchanged, e.g. input ["a","b"] and fAdded ["c"] give ["c","a","b"], which the sorter
		// then reorders.
		viewer.setContentProvider(new ArrayContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				Object[] elements = super.getElements(inputElement);
				if (fAdded.size() == 0) {
					return elements;
				}
				
				ArrayList<Object> result = new ArrayList<Object>();
				result.addAll(fAdded);
				result.addAll(Arrays.asList(elements));
				return result.toArray(new Object[result.size()]);
			}
		});
		// Display only: capitalises the first letter of each space-separated word, so "the doors"
		// shows as "The Doors"; the stored name keeps its case.
		viewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String name = (String)element;
				String[] splitted = name.split(" ");
				StringBuilder result = new StringBuilder();
				for (int i = 0; i < splitted.length; i++) {
					if (i > 0) {
						result.append(' ');
					}
					String current = splitted[i];
					// An empty piece comes from consecutive spaces, so "a  b" splits into
					// ["a","","b"] and still renders as "A  B" because the separator was already
					// appended.
					if (current.length() == 0) {
						continue;
					}
					result.append(current.toUpperCase().charAt(0));
					result.append(current.substring(1));
				}
				
				return result.toString();
			}
		});
		// A plain ViewerSorter orders rows by their label text, so staged additions are mixed into
		// alphabetical order.
		viewer.setSorter(new ViewerSorter());
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Keeps every row whose name is not staged for removal; refresh() must run after
				// fRemoved changes for rows to disappear.
				return !fRemoved.contains(element);
			}
		});
		
		String[] artists = fClient.getBannedArtists().getArtists();
		// The client's ban array becomes the viewer input that the content provider merges with
		// fAdded.
		viewer.setInput(artists);
		// Preselects the first row so Remove starts enabled when the list is not empty; on an
		// empty table nothing is selected.
		viewer.getTable().select(0);
		
		Composite buttonBar = new Composite(composite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		gridData.widthHint = convertWidthInCharsToPixels(14);
		buttonBar.setLayoutData(gridData);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		buttonBar.setLayout(layout);
		
		final Button removeButton = new Button(buttonBar, SWT.PUSH);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		removeButton.setLayoutData(gridData);
		removeButton.setText("Remove");
		// Reads the selection set just above; this listener is registered before the
		// selection-changed listener, so the initial state has to be set by hand.
		removeButton.setEnabled(!((IStructuredSelection)viewer.getSelection()).isEmpty());
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stages every selected artist, then refresh(false) reruns the filter to hide them
				// without updating the labels of remaining rows.
				IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
				for (Object artist : selection.toArray()) {
					fRemoved.add((String)artist);
				}
				
				viewer.refresh(false);
			}
		});
		
		Button addButton = new Button(buttonBar, SWT.PUSH);
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addButton.setText("Add...");
		addButton.setEnabled(true);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Offers every media info in the library, labelled by artist name; with duplicates
				// disallowed, songs sharing an artist name show as one entry.
				ElementListSelectionDialog dialog = new ElementListSelectionDialog(
						getShell(),
						new LabelProvider() {
							@Override
							public String getText(Object element) {
								return ((MediaInfo)element).getArtistName();
							}
						}
				);
				dialog.setAllowDuplicates(false);
				dialog.setMultipleSelection(true);
				dialog.setMessage("Select artists to ban:");
				dialog.setTitle("Ban Artists");
				Library library = CorePlugin.getDefault().getLibrary();
				dialog.setElements(library.getAllInfos());
				if (dialog.open() == Window.OK) {
					// Each chosen info contributes its artist name to fAdded; the refresh makes
					// the new names appear through the content provider.
					Object[] results = dialog.getResult();
					for (Object element : results) {
						fAdded.add(((MediaInfo)element).getArtistName());
					}
					viewer.refresh(false);
				}
			}
		});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				// Keeps Remove enabled exactly while at least one row is selected.
				removeButton.setEnabled(!selection.isEmpty());
			}
		});
		
		return result;
	}
	
	
	/**
	 * Collects the infos whose artist name equals the given name ignoring case, so "abba" matches
	 * "ABBA"; returns an empty array when none match.
	 */
	private LocalMediaInfo[] getSongsFrom(LocalMediaInfo[] infos, String artistName) {
		ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
		
		for (LocalMediaInfo info : infos) {
			String otherName = info.getArtistName();
			if (artistName.equalsIgnoreCase(otherName)) {
				result.add(info);
			}
		}
		
		return result.toArray(new LocalMediaInfo[result.size()]);
	}

	@Override
	public boolean performCancel() {
		// Drops staged removals so they are not applied later, then lets the superclass finish the
		// cancel.
		fRemoved.clear();
		return super.performCancel();
	}

	@Override
	public boolean performOk() {
		// Commits staged changes before the superclass closes the page.
		apply();
		return super.performOk();
	}

	@Override
	protected void performApply() {
		// Same commit as OK, but the page stays open.
		apply();
		super.performApply();
	}
	
	/**
	 * Unbans run before bans. An artist that is in both lists is hidden by the table's filter, so it
	 * is not banned again. The song list is read once and used by both passes.
	 */
	private void apply() {
		// The library's media list, read once and passed to getSongsFrom for each artist.
		LocalMediaInfo[] allSongs = fClient.getLibrary().getMedias();
		int removedCount = fRemoved.size();
		for (int i = 0; i < removedCount; i++) {
			String artistName = fRemoved.get(i);
			// Unbans first, then clears this artist's songs from the score board.
			fClient.getBannedArtists().unbanArtist(artistName);
			LocalMediaInfo[] artistSongs = getSongsFrom(allSongs, artistName);
			IWritableScoreBoard mediaList = fClient.getScoreBoard();
			for (LocalMediaInfo artistSong : artistSongs) {
				MediaId id = artistSong.getId();
				// Removes only VERY_BAD scores, the value the ban pass below assigns, so scores
				// set to other values stay.
				if (mediaList.getScore(id) == IScoreBoard.Score.VERY_BAD) {
					mediaList.remove(id);
				}
			}
		}
		
		int addedCount = fAdded.size();
		for (int i = 0; i < addedCount; i++) {
			String artistName = fAdded.get(i);
			if (fRemoved.contains(artistName)) {
				continue;
			}
			fClient.getBannedArtists().banArtist(artistName);
			LocalMediaInfo[] artistSongs = getSongsFrom(allSongs, artistName);
			IWritableScoreBoard mediaList = fClient.getScoreBoard();
			for (LocalMediaInfo artistSong : artistSongs) {
				MediaId id = artistSong.getId();
				// Only songs with no score yet get VERY_BAD; an existing score is left as it is,
				// so unbanning later cannot remove a score the song had before the ban.
				if (mediaList.getScore(id) == null) {
					mediaList.score(id, IScoreBoard.Score.VERY_BAD);
				}
			}
		}
	}

}
