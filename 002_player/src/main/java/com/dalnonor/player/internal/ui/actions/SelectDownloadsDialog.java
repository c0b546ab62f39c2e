/*
 * Lets the user split a list of download candidates into songs to skip and songs to fetch, then
 * passes the same model to a downloader when the dialog ends with OK. The only state is each
 * candidate's boolean download flag. The left table's content provider shows candidates with the
 * flag false and the right one shows those with it true, so every candidate sits in exactly one
 * table. Each move, whether by double-click or one of the four buttons, only flips flags on the
 * shared model and refreshes both viewers. Selection and double-click listeners keep the buttons'
 * enabled state in step with what each table holds.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.search.CanditateModelDownloader;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Class to handle downloading of search results.
 */
public class SelectDownloadsDialog extends SelectionDialog {

	/** A downloadable song */
	public static class DownloadCanditate {
		public MusicLoader loader;
		public DownloadableMedia info;
		/**
		 * Picks the table that shows the candidate: false keeps it in the left list and true puts
		 * it in the right one. The dialog changes nothing else on a candidate.
		 */
		public boolean download;

		/**
		 * The initial download value lets a caller put candidates in the right table before the
		 * dialog opens.
		 */
		public DownloadCanditate(DownloadableMedia info, MusicLoader loader, boolean download) {
			this.download = download;
			this.info = info;
			this.loader = loader;
		}
	}

	/** The list of downloadable songs to show */
	public static class DownloadCanditateModel {
		private final ArrayList<DownloadCanditate> fCandiates;

		public DownloadCanditateModel() {
			fCandiates = new ArrayList<DownloadCanditate>();
		}

		public void addCanditate(DownloadCanditate candiate) {
			fCandiates.add(candiate);
		}

		public boolean isEmpty() {
			return fCandiates.isEmpty();
		}

		/**
		 * Returns the stored list itself, not a copy, so the dialog's handlers set flags on the
		 * same candidates the downloader later reads.
		 */
		public ArrayList<DownloadCanditate> getCanditates() {
			return fCandiates;
		}
	}

	/**
	 * Used as the input of both viewers and read directly by the Select All and Deselect All
	 * handlers.
	 */
	private final DownloadCanditateModel fModel;
	private TableViewer fLeftTable;
	private TableViewer fRightTable;

	/**
	 * open blocks until the dialog closes. Any result other than OK returns without downloading.
	 * On OK the model goes to CanditateModelDownloader with the flags as the user left them.
	 */
	public static void download(final DownloadCanditateModel model, Shell shell) {
		SelectDownloadsDialog dlg = new SelectDownloadsDialog(model, shell);
		int result = dlg.open();

		if (result != IDialogConstants.OK_ID)
			return;

		CanditateModelDownloader downloader = new CanditateModelDownloader(model, shell);
		downloader.download();
	}

	public SelectDownloadsDialog(DownloadCanditateModel model, Shell shell) {
		super(shell);
		setTitle("Download");
		setMessage("Select the songs to download");
		fModel = model;
		// Adds SWT.RESIZE to the default style so the dialog can be resized; the size is then kept
		// in the section from getDialogBoundsSettings.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// Stores size and position in a section of the plug-in's dialog settings named for this
		// dialog, so they carry over between openings. The section is created on first use because
		// getSection returns null until then.
		IDialogSettings dialogSettings = EvolutionPlayerUIPlugin.getDefault().getDialogSettings();

		final String dialogSection = "downloadSongDialog"; //$NON-NLS-1$
		IDialogSettings result = dialogSettings.getSection(dialogSection);
		if (result == null) {
			result = dialogSettings.addNewSection(dialogSection);
		}

		return result;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Builds one column: an instruction label, a separator, then a three-column row holding
		// the left table, the button column and the right table.
		Composite composite= new Composite(parent, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));

		Label label= new Label(composite, SWT.NULL);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setText("Please select the songs you want to download.");

		Label seperator= new Label(composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite leftCenterRightComposite = new Composite(composite, SWT.NULL);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Gives the table row a starting height of 20 text lines; the fill and grab flags still
		// let it grow with the dialog.
		gridData.heightHint = convertHeightInCharsToPixels(20);
		leftCenterRightComposite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		leftCenterRightComposite.setLayout(gridLayout);

		Composite leftComposite = new Composite(leftCenterRightComposite, SWT.NULL);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Both side columns get the same 40-character width hint and take extra width, while the
		// centre column keeps its natural size.
		gridData.widthHint = convertWidthInCharsToPixels(40);
		leftComposite.setLayoutData(gridData);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		leftComposite.setLayout(gridLayout);

		Composite centerComposite= new Composite(leftCenterRightComposite, SWT.NULL);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		centerComposite.setLayout(gridLayout);
		// The button column neither grabs space nor fills, so the buttons stay narrow and start at
		// the top of the row.
		centerComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		Composite rightComposite = new Composite(leftCenterRightComposite, SWT.NULL);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = convertWidthInCharsToPixels(40);
		rightComposite.setLayoutData(gridData);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		rightComposite.setLayout(gridLayout);

		// The tables must exist before createAddRemoveButtons runs, because it reads their
		// selection and row count to set each button's first enabled state.
		fLeftTable = createLeftTable(leftComposite);
		// Both viewers get the same model; each content provider filters it by the download flag.
		fLeftTable.setInput(fModel);
		fRightTable = createRightTable(rightComposite);
		fRightTable.setInput(fModel);

		fLeftTable.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Flags the first element of the double-clicked selection for download. Refreshing
				// both viewers makes it leave the left table and appear in the right one.
				DownloadCanditate canditate = (DownloadCanditate) ((StructuredSelection)event.getSelection()).getFirstElement();
				canditate.download = true;
				fLeftTable.refresh();
				fRightTable.refresh();
			}
		});

		fRightTable.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// The mirror of the left handler: clearing the flag moves the double-clicked
				// candidate back to the left table after the refresh.
				DownloadCanditate canditate = (DownloadCanditate) ((StructuredSelection)event.getSelection()).getFirstElement();
				canditate.download = false;
				fLeftTable.refresh();
				fRightTable.refresh();
			}
		});
		
		createAddRemoveButtons(centerComposite);

		return composite;
	}

	private TableViewer createLeftTable(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText("Available Songs:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// SWT.MULTI allows several rows to be selected, so one press of Select or Deselect can
		// move them all.
		TableViewer result= new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		result.getControl().setLayoutData(gd);
		// Hash lookup lets the viewer find the table item for a candidate quickly during refresh.
		result.setUseHashlookup(true);
		result.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				DownloadCanditateModel model = (DownloadCanditateModel) inputElement;
				ArrayList<DownloadCanditate> canditates = model.getCanditates();
				ArrayList<Object> result = new ArrayList<Object>();
				for (DownloadCanditate canditate : canditates) {
					if (!canditate.download)
						result.add(canditate);
				}
				return result.toArray();
			}
			@Override
			public void dispose() {
			}
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		// Both tables use the same label provider, so a candidate looks the same on either side.
		result.setLabelProvider(new EvolutionPlayerLabelProvider());
		return result;
	}
	
	private TableViewer createRightTable(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText("Selected Songs:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		TableViewer result= new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		result.getControl().setLayoutData(gd);
		result.setUseHashlookup(true);
		result.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Same filter as the left table with the test reversed, so it shows only
				// candidates flagged true.
				DownloadCanditateModel model = (DownloadCanditateModel) inputElement;
				ArrayList<DownloadCanditate> canditates = model.getCanditates();
				ArrayList<Object> result = new ArrayList<Object>();
				for (DownloadCanditate canditate : canditates) {
					if (canditate.download)
						result.add(canditate);
				}
				return result.toArray();
			}
			@Override
			public void dispose() {
			}
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		result.setLabelProvider(new EvolutionPlayerLabelProvider());
		return result;
	}

	private void createAddRemoveButtons(Composite parent) {
		// An empty label takes a row above the buttons, like the heading labels above each table.
		Label spacer = new Label(parent, SWT.NULL);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Button addButton = new Button(parent, SWT.PUSH);
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The & marks each button's keyboard mnemonic; every button uses a different letter.
		addButton.setText("&Select ->");
		// Select and Deselect start from the tables' current selection, and the All buttons from
		// whether each side has rows after setInput.
		addButton.setEnabled(!(fLeftTable.getSelection().isEmpty()));

		final Button addAllButton= new Button(parent, SWT.PUSH);
		addAllButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		addAllButton.setText("S&elect All -->");
		addAllButton.setEnabled(fLeftTable.getTable().getItemCount() > 0);

		final Button removeButton = new Button(parent, SWT.PUSH);
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		removeButton.setText("<- &Deselect");
		removeButton.setEnabled(!(fRightTable.getSelection().isEmpty()));

		final Button removeAllButton = new Button(parent, SWT.PUSH);
		removeAllButton.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		removeAllButton.setText("<-- Dese&lect All");
		removeAllButton.setEnabled(fRightTable.getTable().getItemCount() > 0);

		fLeftTable.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Keeps Select enabled only while the left table has a selection.
				addButton.setEnabled(!(event.getSelection().isEmpty()));
			}			
		});

		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flags every selected row, not only the first, then refreshes so they all move
				// right together.
				Object[] selection = ((StructuredSelection)fLeftTable.getSelection()).toArray();
				for (Object object : selection) {
					((DownloadCanditate)object).download = true;
				}
				fLeftTable.refresh();
				fRightTable.refresh();
				// Select is enabled only while something is selected on the left, so at least one
				// candidate has just moved right and Deselect All has work. Select All stays
				// enabled only if rows remain on the left.
				removeAllButton.setEnabled(true);
				addAllButton.setEnabled(fLeftTable.getTable().getItemCount() > 0);
			}			
		});
		
		fRightTable.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Keeps Deselect enabled only while the right table has a selection.
				removeButton.setEnabled(!(event.getSelection().isEmpty()));
			}			
		});
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the flag on every selected row on the right and refreshes both tables.
				Object[] selection = ((StructuredSelection)fRightTable.getSelection()).toArray();
				for (Object object : selection) {
					((DownloadCanditate)object).download = false;
				}
				fLeftTable.refresh();
				fRightTable.refresh();
				// At least one candidate has just returned to the left, so Select All is enabled.
				// Deselect All stays enabled only if rows remain on the right.
				addAllButton.setEnabled(true);
				removeAllButton.setEnabled(fRightTable.getTable().getItemCount() > 0);
			}			
		});
		addAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flags every candidate in the model, not only the visible rows. The outcome is
				// known without counting rows, so the buttons are set directly: the left side is
				// now empty.
				ArrayList<DownloadCanditate> canditates = fModel.getCanditates();
				for (DownloadCanditate downloadCanditate : canditates) {
					downloadCanditate.download = true;
				}
				addAllButton.setEnabled(false);
				removeAllButton.setEnabled(true);
				fLeftTable.refresh();
				fRightTable.refresh();
			}			
		});
		// A double-click moves an item too (see createDialogArea), so both "All" buttons follow it.
		IDoubleClickListener allButtonsUpdater = new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				addAllButton.setEnabled(fLeftTable.getTable().getItemCount() > 0);
				removeAllButton.setEnabled(fRightTable.getTable().getItemCount() > 0);
			}
		};
		// JFace calls listeners in the order they were added, so the handlers from
		// createDialogArea have already flipped the flag and refreshed the tables when these row
		// counts are read.
		fLeftTable.addDoubleClickListener(allButtonsUpdater);
		fRightTable.addDoubleClickListener(allButtonsUpdater);
		removeAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears every flag in the model, which empties the right table; the buttons are
				// set to match without counting rows.
				ArrayList<DownloadCanditate> canditates = fModel.getCanditates();
				for (DownloadCanditate downloadCanditate : canditates) {
					downloadCanditate.download = false;;
				}
				addAllButton.setEnabled(true);
				removeAllButton.setEnabled(false);
				fLeftTable.refresh();
				fRightTable.refresh();
			}			
		});
	}

}
