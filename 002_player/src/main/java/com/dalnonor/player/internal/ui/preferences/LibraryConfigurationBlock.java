/*
 * Lets the user edit the list of library root folders in a working copy, and writes that copy back
 * to the core library only when performOk is called. The list is filled from the library's roots
 * when the block is built and shown in a sorted list viewer. An Add button opens a folder dialog
 * and a Remove button drops the selected entries; both change the list directly and then refresh
 * the viewer, which reads the list again through its content provider. performOk compares the
 * working list with the library's current roots and applies the differences.
 */
package com.dalnonor.player.internal.ui.preferences;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.ILibrary;
import org.eclipse.jface.layout.PixelConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 *         Configuration block for library settings.
 * 
 */
public class LibraryConfigurationBlock {

  /**
   * Working copy of the library roots, taken once when the block is constructed. Copying the array
   * into a new ArrayList means edits here leave the library untouched until performOk.
   */
  private final ArrayList<File> fFiles = new ArrayList<File>(Arrays
      .asList(EvolutionPlayerCore.getLibrary().getRoots()));

  /**
   * Creates the configuration block's content.
   * 
   * @param parent
   *            the parent
   */
  public void createContent(final Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Two columns: the list viewer on the left and the button column on the right.
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    composite.setLayout(layout);
    PixelConverter pixelConverter = new PixelConverter(composite);

    // Create list which contains all folders
    final ListViewer viewer = new ListViewer(composite, SWT.MULTI
        | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Gives the list a preferred width of 40 average characters instead of one taken from its
    // content.
    layoutData.widthHint = pixelConverter.convertWidthInCharsToPixels(40);
    viewer.getControl().setLayoutData(layoutData);

    Composite buttonComposite = new Composite(composite, SWT.NONE);
    buttonComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false,
        true));
    layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    buttonComposite.setLayout(layout);

    // Create add button to add a folder path to the library
    final Button add = new Button(buttonComposite, SWT.PUSH);
    layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // With FILL the Add button stretches to the column width, which the Remove button's
    // 16-character hint sets.
    layoutData.widthHint = SWT.DEFAULT;
    add.setLayoutData(layoutData);
    add.setText("Add...");
    add.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        DirectoryDialog fileDialog = new DirectoryDialog(parent.getShell(),
            SWT.NONE);
        fileDialog
            .setMessage("Select a folder to add to your library. The player "
                + "will search for media files inside the selected "
                + "folder and its subfolders.");
        // open returns null when the dialog is cancelled, so nothing is added in that case.
        String result = fileDialog.open();
        if (result != null) {
          fFiles.add(new File(result));
          viewer.refresh();
        }
      }
    });

    // Create remove button to remove selected item
    final Button remove = new Button(buttonComposite, SWT.PUSH);
    remove.setText("Remove");
    // Starts disabled because the viewer has no selection yet; the selection listener below turns
    // it on.
    remove.setEnabled(false);
    layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    layoutData.widthHint = pixelConverter.convertWidthInCharsToPixels(16);
    remove.setLayoutData(layoutData);
    remove.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        IStructuredSelection selection = (IStructuredSelection) viewer
            .getSelection();
        // List.remove(Object) drops the first entry equal to each selected File, so selecting two
        // paths removes both from the working list before the single refresh.
        for (Object file : selection.toArray()) {
          fFiles.remove(file);
        }
        viewer.refresh();
      }
    });

    // Setup viewer
    viewer.setContentProvider(new IStructuredContentProvider() {

      @Override
      public Object[] getElements(final Object inputElement) {
        // The input is always the fFiles list passed to setInput below, and the returned array is
        // a fresh snapshot on each refresh.
        return ((ArrayList<File>) inputElement).toArray();
      }

      @Override
      public void dispose() {
      }

      @Override
      public void inputChanged(final Viewer viewer, final Object oldInput,
          final Object newInput) {
      }
    });

    viewer.setLabelProvider(new ILabelProvider() {

      @Override
      public Image getImage(final Object element) {
        return null;
      }

      @Override
      public String getText(final Object element) {
        // Absolute paths are the labels, and the ViewerSorter below orders the rows by this text.
        return ((File) element).getAbsolutePath();
      }

      @Override
      public void addListener(final ILabelProviderListener listener) {
      }

      @Override
      public void dispose() {
      }

      @Override
      public boolean isLabelProperty(final Object element, final String property) {
        return false;
      }

      @Override
      public void removeListener(final ILabelProviderListener listener) {
      }
    });

    viewer.setSorter(new ViewerSorter());

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {
        remove.setEnabled(!event.getSelection().isEmpty());
      }
    });
    // Set after the content provider, which the viewer needs before it is given input. From here
    // on the viewer reads fFiles on each refresh.
    viewer.setInput(fFiles);
  }

  /**
   * Call to set the new values if "OK" is pressed.
   */
  public void performOk() {
    // Every listed folder is passed to addRoot, so toRemove ends up holding only the old roots
    // that are no longer listed. For example, with roots A and B and a list of B and C, addRoot
    // gets B and C, and removeRoot gets A.
    ILibrary library = EvolutionPlayerCore.getLibrary();
    HashSet<File> toRemove = new HashSet<File>(Arrays.asList(library
        .getRoots()));
    int size = fFiles.size();
    for (int i = 0; i < size; i++) {
      File file = fFiles.get(i);
      library.addRoot(file);
      toRemove.remove(file);
    }
    for (Iterator<File> iterator = toRemove.iterator(); iterator.hasNext();) {
      File file = iterator.next();
      library.removeRoot(file);
    }
  }
}
