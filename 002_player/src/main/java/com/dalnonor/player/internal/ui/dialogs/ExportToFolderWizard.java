/*
 * Builds an export wizard with an intro page, a filters page, a songs page listing matching
 * library songs with checkboxes, and a target page for the folder and rename/organize options. The
 * filters page feeds each songs page, which the wizard creates anew in getNextPage and which
 * registers itself into fSelectSongsPage when its control is built. The target page is held by the
 * wizard and reached only as the songs page's next page. Finish needs super.canFinish, a songs
 * page and a chosen folder. performFinish then hands the checked songs, folder and options to
 * ExportMediasOperation under the wizard's progress monitor and reports files it could not copy.
 */
package com.dalnonor.player.internal.ui.dialogs;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.ExportMediasOperation;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.filters.IncompletelyTaggedFilter;
import com.dalnonor.player.internal.ui.filters.MediaInfoFilter;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard that lets the user export songs to a folder in the file system.
 * 
 */
@SuppressWarnings("restriction")
public class ExportToFolderWizard extends Wizard implements IExportWizard {


	/**
	 * Created once in the constructor and handed to every new songs page, so filter choices
	 * survive moving back and forth between pages.
	 */
	private final SelectFiltersPage fFiltersPage;

	/**
	 * Null until a songs page has created its control; canFinish gates on it and performFinish
	 * reads the checked songs from it.
	 */
	private SelectSongsPage fSelectSongsPage;

	/**
	 * Created in the constructor but never passed to addPage, so Wizard's own next-page lookup
	 * gives it no next page and it is reached only through SelectSongsPage.getNextPage.
	 */
	private final SelectTargetPage fTargetSelectionPage;

	/**
	 * Description Page.
	 */
	private final static class DescriptionPage extends WizardPage implements
			IWizardPage {

		protected DescriptionPage() {
			super("Export to Folder");
			setTitle("Export to Folder");
			setMessage("Export songs to some folder in the file system.");
		}

		public void createControl(Composite parent) {
			Composite control = new Composite(parent, SWT.NONE);
			control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			control.setLayout(new GridLayout(1, false));

			Label label = new Label(control, SWT.WRAP);
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true,
					false);
			// A 25-character width hint keeps the wrapping label from widening the dialog to the
			// full text length; with FILL it then wraps to whatever width the dialog has.
			layoutData.widthHint = convertWidthInCharsToPixels(25);
			label.setLayoutData(layoutData);
			label
					.setText("This wizard allows to copy songs to some folder in the file system. "
							+ "On the next few pages you can define which songs you want to copy "
							+ "and you can define the destination folder for the export."
							+ "\n\nPress Next to continue.");

			setControl(control);
		}
	}

	/**
	 * The song filter selection page.
	 */
	final static class SelectFiltersPage extends WizardPage implements
			IWizardPage {

		/**
		 * All the ratings filters to choose from.
		 */
		private final ArrayList<MediaInfoFilter> fRatingsFilters;

		/**
		 * Filter ID's of the filters the user has selected.
		 */
		final HashSet<String> fSelectedRatingsFilters;

		/**
		 * Contains images to dispose on dialog close.
		 */
		private final ArrayList<Image> fImages;

		/**
		 * Not null if 'allow songs with missing tags' is not selected.
		 */
		MediaInfoFilter fMissingTagFilter;

		/**
		 * Every ratings filter ID goes into the selection set up front, so all rating checkboxes
		 * start checked and, if nothing changes, the songs page keeps songs passing any rating
		 * filter.
		 */
		protected SelectFiltersPage() {
			super("Select Categories");
			setTitle("Select Categories");
			setMessage("Select which kind of songs to export.");
			fRatingsFilters = MediaInfoFilter.createRatingsFilters();
			fSelectedRatingsFilters = new HashSet<String>();
			for (MediaInfoFilter filter : fRatingsFilters) {
				fSelectedRatingsFilters.add(filter.getId());
			}
			fImages = new ArrayList<Image>();
		}

		public void createControl(Composite parent) {
			Composite control = new Composite(parent, SWT.NONE);
			control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			control.setLayout(new GridLayout(1, false));

			// Ratings group is laid out above the tag group in the single-column grid.
			createRatingsControl(control);

			createTagControl(control);

			setControl(control);

		}

		private void createRatingsControl(Composite control) {
			Label label = new Label(control, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			label.setText("Export songs with selected ratings:");

			Composite checkboxList = new Composite(control, SWT.NONE);
			checkboxList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
					true));
			checkboxList.setLayout(new GridLayout(1, false));

			// One checkbox per ratings filter, in the order createRatingsFilters returned; each
			// listener adds or removes that filter's ID, so the ID set follows the check states.
			for (MediaInfoFilter filter : fRatingsFilters) {
				Button checkButton = new Button(checkboxList, SWT.CHECK);
				checkButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
						false, false));
				checkButton.setText(filter.getName());
				ImageDescriptor imageDescriptor = filter.getImage();
				if (imageDescriptor != null) {
					// Images created here belong to this page and are kept in fImages so dispose
					// can free them; a filter without a descriptor gets a text-only checkbox.
					Image image = imageDescriptor.createImage();
					fImages.add(image);
					checkButton.setImage(image);
				}
				if (fSelectedRatingsFilters.contains(filter.getId())) {
					checkButton.setSelection(true);
				}
				checkButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (checkButton.getSelection()) {
							fSelectedRatingsFilters.add(filter.getId());
						} else {
							fSelectedRatingsFilters.remove(filter.getId());
						}
					}
				});
			}

		}

		private void createTagControl(Composite control) {
			Label label = new Label(control, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			label.setText("Export songs for which all of the following is true:");

			Composite checkboxList = new Composite(control, SWT.NONE);
			checkboxList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
					true));
			checkboxList.setLayout(new GridLayout(1, false));

			final Button checkButton = new Button(checkboxList, SWT.CHECK);
			checkButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
					false));
			checkButton.setText("Allow songs with missing tags");
			// Starts checked, matching fMissingTagFilter starting null, so by default no tag
			// filter applies.
			checkButton.setSelection(true);
			checkButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (checkButton.getSelection()) {
						fMissingTagFilter = null;
					} else {
						// The replacement filter inverts IncompletelyTaggedFilter: a song passes
						// only when that filter rejects it. A new IncompletelyTaggedFilter is
						// built on each passes call.
						fMissingTagFilter = new MediaInfoFilter("") {

							private IncompletelyTaggedFilter fIncompletelyTaggedFilter;

							@Override
							public boolean passes(MediaInfo media) {
								fIncompletelyTaggedFilter = new IncompletelyTaggedFilter();
								return !fIncompletelyTaggedFilter
										.passes(media);
							}

							@Override
							public String getId() {
								return fIncompletelyTaggedFilter.getId()
										+ ".not";
							}
						};
					}
				}
			});
		}

		/**
		 * Returns the ratings filters the user has selected.
		 * 
		 * @return ratings filter list
		 */
		public ArrayList<MediaInfoFilter> getSelectedRatingsFilters() {
			// Walks fRatingsFilters rather than the ID set so the result keeps the original filter
			// order; returns a new list, empty when every rating box is unchecked.
			ArrayList<MediaInfoFilter> result = new ArrayList<MediaInfoFilter>();
			for (MediaInfoFilter filter : fRatingsFilters) {
				if (fSelectedRatingsFilters.contains(filter.getId())) {
					result.add(filter);
				}
			}
			return result;
		}

		@Override
		public void dispose() {
			// Images are freed after the page's own controls have been disposed.
			super.dispose();
			for (Image image : fImages) {
				image.dispose();
			}
		}

		/**
		 * Returns all the selected filters.
		 * 
		 * @return selected filters to filter media for
		 */
		public ArrayList<MediaInfoFilter> getSelectedFilters() {
			// Holds zero or one filter: the inverted missing-tag filter when its box is unchecked,
			// otherwise nothing.
			ArrayList<MediaInfoFilter> result = new ArrayList<MediaInfoFilter>();
			if(fMissingTagFilter != null) {
				result.add(fMissingTagFilter);                  
			}
			return result;
		}

	}

	/**
	 * This page lists all the songs in the library. Allows for sorting by
	 * name/score/last modified. Also has "check all", "check none",
	 * "check selected" and "uncheck selected" buttons. You can check songs to
	 * include them in the export.
	 */
	final static class SelectSongsPage extends WizardPage implements IWizardPage {

		/**
		 * Shows the songs to select.
		 */
		CheckboxTableViewer fTableViewer;

		/**
		 * The song rating filters the user has selected.
		 */
		final ArrayList<MediaInfoFilter> fSelectedRatingsFilters;

		/**
		 * Will contain the selected filters, which as for now is only not
		 * filtering the "incomplete tags" filter.
		 */
		final ArrayList<MediaInfoFilter> fSelectedFilters;

		/**
		 * Shows the number of selected files and total export size.
		 */
		private Label fSelectedLabel;

		/**
		 * The wizard, that created us.
		 */
		private final ExportToFolderWizard fWizard;

		/**
		 * The next page.
		 */
		private final SelectTargetPage fNextPage;

		/**
		 * Label provider for files. Columns: name, score, last modified.
		 * 
		 */
		private static class LabelProvider extends
				EvolutionPlayerLabelProvider implements ITableLabelProvider {

			private final IWritableScoreBoard fScoreBoard;

			/**
			 * Default locale's date-time style, used for the last-modified column.
			 */
			private final DateFormat fDateFormatter;

			/**
			 * Score column text and image both come from this scoreboard, looked up by the media's
			 * ID.
			 */
			public LabelProvider() {
				fScoreBoard = EvolutionPlayerCore.getScoreBoard();
				fDateFormatter = DateFormat.getDateTimeInstance();
			}

			public String getColumnText(Object element, int columnIndex) {
				// Column 0 shows the song label, 1 the score, 2 the file's modification time.
				LocalMediaInfo media = (LocalMediaInfo) element;
				if (columnIndex == 0) {
					// Name
					return super.getText(element);
				}
				if (columnIndex == 1) {
					// Score
					return super.getText(fScoreBoard.getScore(media.getId()));
				}
				if (columnIndex == 2) {
					// Date
					long lastModified = media.getFile().lastModified();
					// File.lastModified gives 0 for a missing file, which would show the epoch;
					// the content provider leaves out songs whose file does not exist.
					Date date = new Date(lastModified);
					return this.fDateFormatter.format(date);
				}
				// Any other column index has no text.
				return null;
			}

			public Image getColumnImage(Object element, int columnIndex) {
				MediaInfo media = (MediaInfo) element;
				// Only the score column carries an image.
				if (columnIndex == 0) {
					return null;
				}
				if (columnIndex == 1) {
					// Score
					return super.getImage(fScoreBoard.getScore(media.getId()));
				}
				return null;
			}
		}

		/**
		 * Sorter. Sorts songs by name/score/last modified.
		 * 
		 */
		static class TableSorter extends ViewerSorter {

			/**
			 * Index of the column to sort by: 0 name, 1 score, 2 last modified.
			 */
			private int fColumn = 0;

			/**
			 * fDirection is 1 for descending and 0 for ascending; setColumn toggles it with 1 -
			 * fDirection.
			 */
			private final static int DESCENDING = 1;
			private int fDirection = DESCENDING;

			private final EvolutionPlayerLabelProvider fLabelProvider;
			private final IWritableScoreBoard fScoreBoard;

			public TableSorter() {
				this.fColumn = 0;
				this.fDirection = DESCENDING;
				fLabelProvider = new EvolutionPlayerLabelProvider();
				fScoreBoard = EvolutionPlayerCore.getScoreBoard();
			}

			public void setColumn(int column) {
				// Choosing the current column again flips direction (1 becomes 0, 0 becomes 1);
				// choosing another column restarts at descending. From name descending, clicking
				// Score gives score descending, and a second click gives score ascending.
				if (column == this.fColumn) {
					this.fDirection = 1 - this.fDirection;
				} else {
					this.fColumn = column;
					this.fDirection = DESCENDING;
				}
			}

			public int compare(Viewer viewer, Object e1, Object e2) {
				LocalMediaInfo m1 = (LocalMediaInfo) e1;
				LocalMediaInfo m2 = (LocalMediaInfo) e2;
				int rc = 0;
				switch (this.fColumn) {
				case 0:
					// Name
					String l1 = fLabelProvider.getText(m1);
					String l2 = fLabelProvider.getText(m2);
					// Collator compares the display labels by locale rules rather than by raw char
					// codes.
					rc = Collator.getInstance().compare(l1, l2);
					break;
				case 1:
					// Score
					IScoreBoard.Score s1 = fScoreBoard.getScore(m1.getId());
					IScoreBoard.Score s2 = fScoreBoard.getScore(m2.getId());
					// A song without a score ranks below any scored song before the direction is
					// applied, so in descending order unscored songs come last.
					if (s1 == null && s2 == null) {
						rc = 0;
						break;
					}
					if (s1 == null) {
						rc = -1;
						break;
					}
					if (s2 == null) {
						rc = 1;
						break;
					}
					// The point difference supplies the sign: 7 versus 3 gives 4, so the 7-point
					// song comes after in ascending order and first in descending order.
					rc = s1.getPoints() - s2.getPoints();
					break;
				case 2:
					// Date
					long t1 = m1.getFile().lastModified();
					long t2 = m2.getFile().lastModified();
					Date d1 = new Date(t1);
					Date d2 = new Date(t2);
					rc = d1.compareTo(d2);
					break;
				default:
					rc = 0;
				}

				// If descending order, flip the direction
				if (this.fDirection == DESCENDING) {
					// Negation turns ascending comparisons into descending: in the default
					// direction names run Z to A and the newest files come first.
					rc = -rc;
				}

				return rc;
			}
		}

		/**
		 * Filter choices are read at construction: getSelectedRatingsFilters and
		 * getSelectedFilters each build a new list, so later changes on the filters page do not
		 * reach this instance.
		 */
		public SelectSongsPage(SelectFiltersPage filtersPage,
				ExportToFolderWizard wizard, SelectTargetPage nextPage) {
			super("Select Songs");
			this.fWizard = wizard;
			this.fNextPage = nextPage;
			fSelectedRatingsFilters = filtersPage.getSelectedRatingsFilters();
			fSelectedFilters = filtersPage.getSelectedFilters();
			setTitle("Select Songs");
			setMessage("Select which songs to export.");
		}

		public void createControl(Composite parent) {

			// Dialog units must be set up before convertWidthInCharsToPixels and
			// convertHeightInCharsToPixels, used for the table hints and by updateButtonSize.
			initializeDialogUnits(parent);

			Composite control = new Composite(parent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			control.setLayoutData(layoutData);
			control.setLayout(new GridLayout(1, false));

			this.fSelectedLabel = new Label(control, SWT.NONE);
			this.fSelectedLabel.setText("");
			this.fSelectedLabel.setLayoutData(new GridData(SWT.BEGINNING,
					SWT.CENTER, false, false));

			// SWT.CHECK is what CheckboxTableViewer needs; SWT.MULTI lets several rows be selected
			// for the Check Selected and Uncheck Selected buttons.
			Table table = new Table(control, SWT.MULTI | SWT.CHECK
					| SWT.FULL_SELECTION | SWT.BORDER);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.widthHint = convertWidthInCharsToPixels(25);
			layoutData.heightHint = convertHeightInCharsToPixels(15);
			table.setLayoutData(layoutData);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);

			this.fTableViewer = new CheckboxTableViewer(table);

			// Filename
			TableViewerColumn column = new TableViewerColumn(this.fTableViewer,
					SWT.NONE);
			column.getColumn().setText("Song");
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(false);

			// Song Score
			column = new TableViewerColumn(this.fTableViewer, SWT.NONE);
			column.getColumn().setText("Score");
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(false);

			// Date Last Modified
			column = new TableViewerColumn(this.fTableViewer, SWT.NONE);
			column.getColumn().setText("Last modified");
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(false);

			this.fTableViewer
					.setContentProvider(new IStructuredContentProvider() {

						// A song is listed when its file exists, it passes at least one selected
						// rating filter and it passes every filter in fSelectedFilters. The
						// HashSet keeps a song that passes two rating filters from appearing
						// twice; with no rating filter selected the table is empty. Row order
						// comes from the sorter, not from this array.
						public Object[] getElements(Object inputElement) {
							HashSet<LocalMediaInfo> ratingResult = new HashSet<LocalMediaInfo>();
							for (LocalMediaInfo media : EvolutionPlayerCore
									.getLibrary().getMedias()) {
								if (!media.getFile().exists())
									continue;
								for (MediaInfoFilter filter : fSelectedRatingsFilters) {
									if (filter.passes(media)) {
										ratingResult.add(media);
									}
								}
							}
							ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
							for (LocalMediaInfo media : ratingResult) {
								if (passes(media, fSelectedFilters)) {
									result.add(media);
								}
							}
							return result
									.toArray(new LocalMediaInfo[result.size()]);
						}

						// An empty filter list lets every song through.
						private boolean passes(LocalMediaInfo media,
								ArrayList<MediaInfoFilter> filters) {
							for (MediaInfoFilter filter : filters) {
								if(!filter.passes(media)) {
									return false;
								}
							}
							return true;
						}

						public void dispose() {
						}

						public void inputChanged(Viewer viewer, Object oldInput,
								Object newInput) {
						}
					});

			// One sorter instance is shared by the viewer and the header listeners below, so
			// setColumn there changes the order the viewer uses on refresh.
			final TableSorter tableSorter = new TableSorter();
			this.fTableViewer.setSorter(tableSorter);
			// The header starts with the sorter's own column and direction: song, descending.
			table.setSortColumn(table.getColumn(0));
			table.setSortDirection(SWT.DOWN);
			this.fTableViewer.setLabelProvider(new LabelProvider());
			// The content provider ignores this input and queries the library itself; setting the
			// input is what makes the viewer fetch and show the rows.
			this.fTableViewer.setInput(EvolutionPlayerCore.getLibrary());
			// Every listed song starts checked, so the export defaults to the whole filtered list.
			this.fTableViewer.setAllChecked(true);

			this.fTableViewer
					.addCheckStateListener(new ICheckStateListener() {

						public void checkStateChanged(
								CheckStateChangedEvent event) {
							// Keeps the count and size label in step with checkbox clicks in the
							// table.
							selectionChanged();
						}
					});
			// Each header listener updates the sorter first and then applies the same toggle rule
			// to the table's sort indicator; the two keep direction separately, so they stay in
			// step because both start at name, descending.
			for (int i = 0; i < table.getColumnCount(); i++) {
				TableColumn tableColumn = table.getColumn(i);
				tableColumn.pack();
				final int index = i;
				tableColumn.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						tableSorter.setColumn(index);
						Table table = SelectSongsPage.this.fTableViewer
								.getTable();
						int dir = table.getSortDirection();
						if (table.getSortColumn() == tableColumn) {
							dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
						} else {
							dir = SWT.DOWN;
						}
						table.setSortDirection(dir);
						table.setSortColumn(tableColumn);
						// Refresh re-sorts the rows with the sorter's new column and direction.
						SelectSongsPage.this.fTableViewer.refresh();
					}
				});
			}
			// Set after the pack loop, so the song column's fixed 250-pixel width replaces its
			// packed width.
			table.getColumn(0).setWidth(250);

			// Called once here so the label shows the initial all-checked count before any click.
			selectionChanged();

			Composite buttonBar = new Composite(control, SWT.BORDER);
			buttonBar
					.setLayoutData(new GridData(SWT.BEGINNING, SWT.BOTTOM, false,
							false));
			// Four columns put the four buttons in a single row.
			GridLayout layout = new GridLayout(4, false);
			layout.marginHeight = 0;
			buttonBar.setLayout(layout);

			Button selectAll = new Button(buttonBar, SWT.PUSH);
			selectAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
					false));
			selectAll.setText("Check All");
			selectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					SelectSongsPage.this.fTableViewer.setAllChecked(true);
					selectionChanged();
				}
			});
			// Must follow setLayoutData, since updateButtonSize casts the button's layout data to
			// GridData.
			updateButtonSize(selectAll);

			Button deselectAll = new Button(buttonBar, SWT.PUSH);
			deselectAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
					false));
			deselectAll.setText("Check None");
			deselectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					SelectSongsPage.this.fTableViewer.setAllChecked(false);
					selectionChanged();
				}
			});
			updateButtonSize(deselectAll);

			Button selectSelected = new Button(buttonBar, SWT.PUSH);
			selectSelected.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
					false, false));
			selectSelected.setText("Check Selected");
			selectSelected.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Object[] selection = ((IStructuredSelection) SelectSongsPage.this.fTableViewer
							.getSelection()).toArray();
					for (Object element : selection) {
						SelectSongsPage.this.fTableViewer.setChecked(element,
								true);
						selectionChanged();
					}
				}
			});
			updateButtonSize(selectSelected);

			Button deselectSelected = new Button(buttonBar, SWT.PUSH);
			deselectSelected.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
					false, false));
			deselectSelected.setText("Uncheck Selected");
			deselectSelected.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Object[] selection = ((IStructuredSelection) SelectSongsPage.this.fTableViewer
							.getSelection()).toArray();
					for (Object element : selection) {
						SelectSongsPage.this.fTableViewer.setChecked(element,
								false);
						selectionChanged();
					}
				}
			});
			updateButtonSize(deselectSelected);

			setControl(control);
			// Registers this page with the wizard so canFinish and performFinish use the songs
			// page whose table exists.
			this.fWizard.fSelectSongsPage = this;
		}

		/**
		 * Width hint is the label length plus 8 characters: "Check All" (9 characters) gets 17
		 * average character widths.
		 */
		private void updateButtonSize(Button button) {
			GridData data = (GridData) button.getLayoutData();
			data.widthHint = convertWidthInCharsToPixels(button.getText()
					.length() + 8);
		}

		/**
		 * Update the selected counter and total size.
		 */
		final void selectionChanged() {
			// Sums file lengths of the checked rows and shows whole megabytes by integer division:
			// three files of 2,000,000 bytes give 6,000,000 / 1,048,576 = 5 MB, and any total
			// under 1 MB shows 0.
			Object[] checkedElements = this.fTableViewer.getCheckedElements();
			long size = 0;
			for (Object element : checkedElements) {
				size += ((LocalMediaInfo) element).getFile().length();
			}
			this.fSelectedLabel.setText(checkedElements.length
					+ " songs selected (" + (size / (1024 * 1024)) + " MB)");
		}

		/**
		 * Returns the wizard passed in, since this page is created in getNextPage and never handed
		 * to addPage.
		 */
		public IWizard getWizard() {
			return this.fWizard;
		}

		/**
		 * Points straight at the target page, because the wizard's own next-page lookup does not
		 * know this page.
		 */
		public IWizardPage getNextPage() {
			return this.fNextPage;
		}

		/**
		 * Returns all the selected medias.
		 * 
		 * @return media to copy. Not null.
		 */
		public LocalMediaInfo[] getMedias() {
			// Reads the checked rows at call time; the array is empty when nothing is checked.
			ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
			Object[] checkedElements = this.fTableViewer.getCheckedElements();
			for (Object element : checkedElements) {
				result.add((LocalMediaInfo) element);
			}
			return result.toArray(new LocalMediaInfo[result.size()]);
		}
	}

	/**
	 * The final page. Select target location and options.
	 */
	final static class SelectTargetPage extends WizardPage {

		/**
		 * Only set once a folder has been chosen.
		 */
		File fFolder;

		/**
		 * Checked, if files shall be renamed according to tag information.
		 */
		private Button fRenameFiles;

		/**
		 * Button that enables organizing songs in artist and album folders.
		 */
		private Button fOrganizeTarget;

		/**
		 * The wizard, that contains us.
		 */
		private final ExportToFolderWizard fWizard;

		public SelectTargetPage(ExportToFolderWizard wizard) {
			super("Select Target");
			this.fWizard = wizard;
			setTitle("Select Target");
			setMessage("Select the target folder to export the songs to.");
		}

		public void createControl(Composite parent) {
			// Needed before updateButtonSize converts character widths to pixels.
			initializeDialogUnits(parent);

			Composite control = new Composite(parent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			control.setLayoutData(layoutData);
			// Three columns hold label, text and Browse button; the options composite spans all
			// three.
			control.setLayout(new GridLayout(3, false));

			Label label = new Label(control, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			label.setText("Target:");

			// Read-only, so the path can only come from the Browse dialog and always matches
			// fFolder.
			final Text text = new Text(control, SWT.SINGLE | SWT.READ_ONLY
					| SWT.BORDER | SWT.LEFT);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setText("");

			Button button = new Button(control, SWT.PUSH);
			button.setText("Browse...");
			layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			button.setLayoutData(layoutData);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(e.display
							.getActiveShell());
					String file = dialog.open();
					// DirectoryDialog.open returns null on cancel, which leaves any earlier folder
					// in place.
					if (file != null) {
						text.setText(file);
						SelectTargetPage.this.fFolder = new File(file);
						setPageComplete(true);
						// Makes the container query canFinish again, which now sees a non-null
						// folder and can enable Finish.
						getWizard().getContainer().updateButtons();
					}
				}
			});
			updateButtonSize(button);

			Composite options = new Composite(control, SWT.NONE);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.horizontalSpan = 3;
			options.setLayoutData(layoutData);
			options.setLayout(new GridLayout(1, false));

			this.fOrganizeTarget = new Button(options, SWT.CHECK);
			this.fOrganizeTarget.setLayoutData(new GridData(SWT.BEGINNING,
					SWT.CENTER, false, false));
			this.fOrganizeTarget
					.setText("Organize target folder by '/Artist Name/Album Name/'");
			// Both options start enabled; their states are read only when performFinish runs.
			this.fOrganizeTarget.setSelection(true);

			this.fRenameFiles = new Button(options, SWT.CHECK);
			this.fRenameFiles.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
					false, false));
			this.fRenameFiles
					.setText("Rename target files to 'Artist Name - Album Name - Track Number - Song Name'");
			this.fRenameFiles.setSelection(true);

			setControl(control);
		}

		private void updateButtonSize(Button button) {
			GridData data = (GridData) button.getLayoutData();
			data.widthHint = convertWidthInCharsToPixels(button.getText()
					.length() + 8);
		}

		/**
		 * Needed because the constructor never passes this page to addPage; the Browse handler
		 * reaches the container through it.
		 */
		public IWizard getWizard() {
			return this.fWizard;
		}

		/**
		 * The folder to export media files to.
		 * 
		 * @return folder
		 */
		public File getFolder() {
			// Null until a folder is picked; canFinish checks this before performFinish uses it.
			return this.fFolder;
		}

		/**
		 * True if files shall be renamed according to tag information.
		 * 
		 * @return true - if enabled
		 */
		public boolean isRenameEnabled() {
			// Reads the checkbox, so createControl must have run first.
			return this.fRenameFiles.getSelection();
		}

		/**
		 * True if target folder shall be organized by artist and album.
		 * 
		 * @return true - if enabled.
		 */
		public boolean isOrganizeEnabled() {
			return this.fOrganizeTarget.getSelection();
		}

	}

	/**
	 * Creates the export wizard pages.
	 */
	public ExportToFolderWizard() {
		setWindowTitle("Export to Folder");
		// Required so getContainer().run in performFinish shows a progress monitor.
		setNeedsProgressMonitor(true);
		// Only the description and filters pages are added; the songs and target pages are reached
		// through getNextPage.
		addPage(new DescriptionPage());
		fFiltersPage = new SelectFiltersPage();
		addPage(fFiltersPage);
		fTargetSelectionPage = new SelectTargetPage(this);
	}

	/**
	 * The songs page is built anew on every Next from the filters page, so it reads the filter
	 * choices at that moment; after going back and changing filters, the next Next lists songs for
	 * the new choices. Button updates call this too, so the wizard keeps only a songs page whose
	 * control has been created (see SelectSongsPage.createControl).
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (page instanceof SelectFiltersPage) {
			return new SelectSongsPage(fFiltersPage, this,
					fTargetSelectionPage);
		}
		// Any other page follows Wizard's order over the added pages.
		return super.getNextPage(page);
	}

	@Override
	public boolean canFinish() {
		// super.canFinish covers only the added pages; the two extra checks ensure the songs page
		// and folder that performFinish reads are present.
		if (super.canFinish() && fSelectSongsPage != null
				&& fTargetSelectionPage.getFolder() != null) {
			return true;
		}
		return false;
	}

	public boolean performFinish() {
		// All inputs are read here on the UI thread, before the operation runs in another thread.
		File targetFolder = fTargetSelectionPage.getFolder();
		LocalMediaInfo[] medias = fSelectSongsPage.getMedias();

		boolean renameEnabled = fTargetSelectionPage.isRenameEnabled();
		boolean organizeEnabled = fTargetSelectionPage.isOrganizeEnabled();

		final ExportMediasOperation operation = new ExportMediasOperation(
				medias, targetFolder,
				new ExportMediasOperation.ExportMediasOperationOption(renameEnabled,
						organizeEnabled));

		try {
			// Both flags are true: the operation runs in a forked thread and can be cancelled from
			// the progress monitor.
			getContainer().run(true, true, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					operation.run(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			// A failure or cancellation is logged and false keeps the wizard open.
			EvolutionPlayerUIPlugin.log(e);
			return false;
		} catch (InterruptedException e) {
			EvolutionPlayerUIPlugin.log(e);
			return false;
		}
		// Reached only when run returns normally; every file that could not be copied is named in
		// one error dialog, yet the method still returns true and the wizard closes.
		File[] failed = operation.getFailedExports();
		if (failed.length > 0) {
			String message = "Some of the files could not be copied:\n\n";
			for (File file : failed) {
				message += file.getName() + "\n";
			}
			message += "\nSee the error log for details.";
			MessageDialog.openError(getShell(), "Copy failed", message);
		}
		return true;
	}

	/**
	 * Neither workbench nor selection is used; the songs come from the library.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

}
