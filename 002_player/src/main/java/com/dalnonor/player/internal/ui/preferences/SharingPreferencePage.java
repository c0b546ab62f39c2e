/*
 * Preference page for sharing: a bordered header with an introduction and a Creative Commons logo,
 * a separator, and a SharingConfigurationBlock. The block is built with the dialog's container so
 * provider sections can link to their own pages. On OK the block saves its settings before the
 * superclass handles the rest.
 */
package com.dalnonor.player.internal.ui.preferences;

import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 *         The preference page to select how music is shared with other users.
 * 
 */
public class SharingPreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage {

  /**
   * The preference page identifier.
   */
  public static final String ID = "com.dalnonor.player.preferences.page.sharing";

  /**
   * Created once when the class is loaded and shared by every instance of the page, so each page
   * shows the same Image object.
   */
  private static final Image CREATIVE_COMONS_LOGO = EvolutionPlayerUIPlugin
      .getImageDescriptor("icons/creative_commons_logo.png").createImage();

  /**
   * Set in createContents and used by performOk.
   */
  private SharingConfigurationBlock fConfigurationBlock;

  /**
   * The constructor.
   */
  public SharingPreferencePage() {
    // All three constructors pass their arguments straight to PreferencePage; when given, title
    // and image become the page's title and image.
    super();
  }

  /**
   * The constructor.
   * 
   * @param title
   *            the title of the preference page.
   */
  public SharingPreferencePage(final String title) {
    super(title);
  }

  /**
   * The constructor.
   * 
   * @param title
   *            the title of the preference page
   * @param image
   *            the image for the preference page
   */
  public SharingPreferencePage(final String title, final ImageDescriptor image) {
    super(title, image);
  }

  @Override
  protected Control createContents(final Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    composite.setLayout(layout);

    // Create the introduction text and creative commons graphic
    Composite header = new Composite(composite, SWT.BORDER);
    header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    header.setLayout(new GridLayout(1, false));
    header.setBackground(DisplayUtils.getDisplay().getSystemColor(
        SWT.COLOR_LIST_BACKGROUND));
    Label label = new Label(header, SWT.WRAP);
    GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The 30-character hint gives the wrapping label a preferred width, and FILL lets it widen to
    // the header.
    layoutData.widthHint = convertWidthInCharsToPixels(30);
    label.setLayoutData(layoutData);
    label
        .setText("You can change how the Evolution Player shares songs "
            + "with other users on this preference page.");
    label.setBackground(header.getBackground());
    label.setForeground(DisplayUtils.getDisplay().getSystemColor(
        SWT.COLOR_LIST_FOREGROUND));

    Label logo = new Label(header, SWT.NONE);
    logo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    // The header's one-column grid puts the logo below the text, centred.
    logo.setImage(CREATIVE_COMONS_LOGO);

    // Create the separation line
    Label seperator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
    seperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // When the page has no container, the cast passes null, which the block accepts; a non-null
    // container must implement IWorkbenchPreferenceContainer.
    fConfigurationBlock = new SharingConfigurationBlock(
        (IWorkbenchPreferenceContainer) getContainer());
    fConfigurationBlock.createContent(composite);
    return composite;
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
    // Saves the sharing settings first, then returns the superclass result.
    fConfigurationBlock.performOk();
    return super.performOk();
  }
}
