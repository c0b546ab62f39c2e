/*
 * Preference page that shows an introduction text and a separator above a
 * LibraryConfigurationBlock. It hands the OK action to that block so the edited folder list is
 * written to the library.
 */
package com.dalnonor.player.internal.ui.preferences;

import com.dalnonor.player.internal.ui.DisplayUtils;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 *         The preference page to configure the library.
 * 
 */
public class LibraryPreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage {

  /**
   * The preference page identifier.
   */
  public static final String ID = "com.dalnonor.player.preferences.page.library";

  /**
   * Created in createContents. performOk relies on it, so the page must have built its contents
   * before OK is handled.
   */
  private LibraryConfigurationBlock fConfigurationBlock;

  @Override
  protected Control createContents(final Composite parent) {
    Composite result = new Composite(parent, SWT.NONE);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Preferred size of 75 by 15 characters, measured with the page's font.
    gridData.widthHint = convertWidthInCharsToPixels(75);
    gridData.heightHint = convertHeightInCharsToPixels(15);
    result.setLayoutData(gridData);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    result.setLayout(layout);

    // Create the introduction text
    Composite header = new Composite(result, SWT.BORDER);
    header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    header.setLayout(new GridLayout(1, false));
    // The header uses the system's list background and foreground colours, and the label copies
    // them so the text blends into the bordered box.
    header.setBackground(DisplayUtils.getDisplay().getSystemColor(
        SWT.COLOR_LIST_BACKGROUND));
    header.setForeground(DisplayUtils.getDisplay().getSystemColor(
        SWT.COLOR_LIST_FOREGROUND));
    Label descriptionLabel = new Label(header, SWT.WRAP);
    GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
    // The width hint gives the wrapping label a width to wrap to, matching the page's 75-character
    // hint.
    layoutData.widthHint = convertWidthInCharsToPixels(75);
    descriptionLabel.setLayoutData(layoutData);
    descriptionLabel
        .setText("The Evolution Player will search in all folders in your "
            + "library for music files. Click the 'Add' button to add "
            + "a folder to your library.");
    descriptionLabel.setBackground(header.getBackground());
    descriptionLabel.setForeground(header.getForeground());

    // Create the separation line
    Label label = new Label(result, SWT.SEPARATOR | SWT.HORIZONTAL);
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    fConfigurationBlock = new LibraryConfigurationBlock();
    fConfigurationBlock.createContent(result);
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
   */
  public void init(final IWorkbench workbench) {
  }

  @Override
  public boolean performOk() {
    // The block writes the folder list first; the superclass result is then returned to the
    // dialog.
    fConfigurationBlock.performOk();
    return super.performOk();
  }
}
