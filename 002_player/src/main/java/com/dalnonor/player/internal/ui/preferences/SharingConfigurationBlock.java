/*
 * Builds the sharing settings: a master "Share songs" check box, one section per registered music
 * provider, a check box for music from unknown providers and a legal warning. Initial states come
 * from the player preferences and the music provider manager. The master box enables or disables
 * the provider sections and the unknown-provider box. The warning's enabled state follows the
 * unknown-provider box, combined with the master box at creation and whenever the master box
 * changes. performOk saves the master flag and the ids of every unchecked entry as a list of
 * disabled ids.
 */
package com.dalnonor.player.internal.ui.preferences;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IMusicProviderManager;
import com.dalnonor.player.internal.core.media.MusicProviderRegistry;
import com.dalnonor.player.internal.core.media.MusicProviderRegistry.MusicProviderDescription;
import org.eclipse.jface.layout.PixelConverter;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 *         Configuration block for sharing settings.
 * 
 */
public class SharingConfigurationBlock {

  /**
   * Check box, an optional link to a provider's own preference page, and an indented description
   * for one MusicProviderDescription. It is an inner class because the link uses the outer
   * fContainer.
   */
  private class MusicProviderSection {
    private final MusicProviderDescription fVerifier;
    private Button fCheckButton;
    private Label fLabel;

    public MusicProviderSection(final Composite parent,
        final MusicProviderDescription verifier) {

      fVerifier = verifier;
      // Widgets are built in the constructor, so fCheckButton and fLabel are set before any other
      // method of the section can be called.
      createContent(parent);
    }

    public String getId() {
      return fVerifier.getId();
    }

    public void setChecked(final boolean checked) {
      fCheckButton.setSelection(checked);
    }

    public boolean isChecked() {
      return fCheckButton.getSelection();
    }

    /**
     * Only the check box and the description are toggled; the Configure link stays active.
     */
    public void setEnabled(final boolean enabled) {
      fCheckButton.setEnabled(enabled);
      fLabel.setEnabled(enabled);
    }

    private void createContent(final Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
      GridLayout layout = new GridLayout(1, false);
      layout.marginWidth = 0;
      composite.setLayout(layout);

      Composite buttonBar = new Composite(composite, SWT.NONE);
      buttonBar
          .setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
      GridLayout buttonBarLayout = new GridLayout(2, false);
      buttonBarLayout.marginWidth = 0;
      buttonBarLayout.marginHeight = 0;
      buttonBar.setLayout(buttonBarLayout);

      fCheckButton = new Button(buttonBar, SWT.CHECK);
      fCheckButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
          false));
      fCheckButton.setText(fVerifier.getName());

      // The link is added only when the provider names a preference page and a container exists to
      // open it in. Otherwise the button bar holds just the check box.
      if (fVerifier.getPreferencePageId() != null && fContainer != null) {
        Link preferenceLink = new Link(buttonBar, SWT.NONE);
        preferenceLink.setLayoutData(new GridData(SWT.END, SWT.TOP, true,
            false));
        preferenceLink.setText("<a>Configure...</a>");
        preferenceLink.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(final SelectionEvent e) {
            fContainer.openPage(fVerifier.getPreferencePageId(), null);
          }
        });
      }
      fLabel = new Label(composite, SWT.WRAP);
      GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      layoutData.widthHint = new PixelConverter(composite)
          .convertWidthInCharsToPixels(75);
      // Indents the description 20 pixels relative to the check box.
      layoutData.horizontalIndent = 20;
      fLabel.setLayoutData(layoutData);
      fLabel.setText(fVerifier.getDescription());
    }
  }

  /**
   * May be null, as the constructor's doc allows; the sections then show no Configure link.
   */
  private final IWorkbenchPreferenceContainer fContainer;

  private Button fSharing;

  /**
   * One section per provider returned by the registry, in registry order; performOk reads their
   * check states.
   */
  private MusicProviderSection[] fSections;

  private Button fShareAll;

  /**
   * @param container
   *            the {@link IWorkbenchPreferenceContainer}, providing access to the
   *            workbench page. This may be {@code null} if no such services are
   *            available.
   */
  public SharingConfigurationBlock(final IWorkbenchPreferenceContainer container) {
    fContainer = container;
  }

  /**
   * Creates the configuration block's content.
   * 
   * @param parent
   *            the parent
   */
  public void createContent(final Composite parent) {
    fSharing = new Button(parent, SWT.CHECK);
    fSharing.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    fSharing.setText("Share songs");
    // The master switch comes from the player preferences, unlike the per-provider states, which
    // come from the music provider manager.
    fSharing.setSelection(EvolutionPlayerPreferencesAccess
        .isEnabled("com.dalnonor.player.share"));

    Composite sharingComposite = new Composite(parent, SWT.NONE);
    GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
    layoutData.horizontalIndent = 10;
    sharingComposite.setLayoutData(layoutData);
    GridLayout sharingLayout = new GridLayout(1, false);
    sharingLayout.marginHeight = 0;
    sharingComposite.setLayout(sharingLayout);
    IMusicProviderManager manager = EvolutionPlayerCore
        .getMusicProviderManager();

    MusicProviderDescription[] verifiers = MusicProviderRegistry.getDefault()
        .getProviders();
    fSections = new MusicProviderSection[verifiers.length];
    for (int i = 0; i < verifiers.length; i++) {
      MusicProviderSection section = new MusicProviderSection(sharingComposite,
          verifiers[i]);
      // Each section starts checked if the manager reports its provider id as enabled, and starts
      // enabled only while the master box is checked.
      section.setChecked(manager.isEnabled(section.getId()));
      section.setEnabled(fSharing.getSelection());
      fSections[i] = section;
    }

    fShareAll = new Button(sharingComposite, SWT.CHECK);
    fShareAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    fShareAll.setText("Share music from unknown provider");
    fShareAll.setEnabled(fSharing.getSelection());
    // The unknown-provider box is backed by a fixed provider id in the same manager.
    fShareAll
        .setSelection(manager
            .isEnabled("com.dalnonor.player.core.allMusicProvider"));

    Composite warningComposite = new Composite(sharingComposite, SWT.NONE);
    layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    warningComposite.setLayoutData(layoutData);
    GridLayout warningLayout = new GridLayout(2, false);
    warningLayout.marginWidth = 0;
    warningComposite.setLayout(warningLayout);

    Image image = Dialog.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
    final Label warningImage = new Label(warningComposite, SWT.LEFT
        | SWT.WRAP);
    warningImage.setImage(image);
    warningImage.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
        false, 1, 1));
    // The warning starts active only when sharing and sharing of unknown music are both on.
    warningImage.setEnabled(fSharing.getSelection() && fShareAll.getSelection());

    final Label warningLabel = new Label(warningComposite, SWT.WRAP);
    layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    layoutData.widthHint = new PixelConverter(parent)
        .convertWidthInCharsToPixels(30);
    layoutData.horizontalIndent = 0;
    warningLabel.setLayoutData(layoutData);
    warningLabel
        .setText("If you enabled to share any kind of music please ensure that "
            + "this is legal in your country. If you are not sure about "
            + "this then please select to only share creative commons music "
            + "which is perfectly legal.");

    warningLabel.setEnabled(fSharing.getSelection() && fShareAll.getSelection());

    // Turning the master box off disables every provider section, the unknown-provider box and the
    // warning, but keeps their check states. Turning it back on restores them.
    fSharing.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        fShareAll.setEnabled(fSharing.getSelection());
        for (MusicProviderSection section : fSections) {
          section.setEnabled(fSharing.getSelection());
        }
        warningLabel.setEnabled(fSharing.getSelection()
            && fShareAll.getSelection());
        warningImage.setEnabled(fSharing.getSelection()
            && fShareAll.getSelection());
      }
    });

    fShareAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        // Follows the unknown-provider box alone. A user can only toggle that box while it is
        // enabled, which is when the master box is checked.
        warningLabel.setEnabled(fShareAll.getSelection());
        warningImage.setEnabled(fShareAll.getSelection());
      }
    });
  }

  /**
   * Call to set the new values if "OK" is pressed.
   */
  public void performOk() {
    EvolutionPlayerPreferencesAccess.setEnabled("com.dalnonor.player.share",
        fSharing.getSelection());
    // Stores disabled ids rather than enabled ones, taken from the check states even while the
    // master box is off. For example, with providers X and Y where only Y is unchecked, and the
    // unknown-provider box unchecked, the stored list is Y followed by the unknown-provider id.
    ArrayList<String> disabled = new ArrayList<String>();
    for (MusicProviderSection section : fSections) {
      if (!section.isChecked()) {
        disabled.add(section.getId());
      }
    }
    if (!fShareAll.getSelection()) {
      disabled.add("com.dalnonor.player.core.allMusicProvider");
    }
    EvolutionPlayerPreferencesAccess.setStringPreferences(
        "com.dalnonor.player.disabled_verifiers",
        disabled.toArray(new String[disabled.size()]));
  }
}
