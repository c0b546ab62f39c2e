/*
 * Builds a preference page with a header (link and logo), a description, user name and password
 * fields, and an auto-download checkbox with an explanation. createContents fills the three widget
 * fields from MelrobexPreferences. performOk copies their current values back through the matching
 * setters and then defers to the superclass. init keeps nothing, so those three widgets are the
 * only state shared between the two calls. performOk dereferences them, so createContents must
 * have run first.
 */
package com.melrobex.internal.ui.preference;

import com.melrobex.internal.core.MelrobexPreferences;
import com.melrobex.internal.ui.MelrobexImages;
import com.melrobex.internal.ui.MelrobexUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * Preference page for the Melrobex credentials and the auto-download flag. The widgets are filled
 * from MelrobexPreferences once, when the page is built. They are written back only when OK is
 * pressed.
 */
public class MelrobexPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Checkbox for the AUTO_DOWNLOAD flag. It is created in createContents and read again in
     * performOk.
     */
    private Button fAutoDownload;

    /**
     * Single-line field for the stored user name. Its text is saved unchanged in performOk,
     * including an empty string.
     */
    private Text fUserName;

    /**
     * Created with SWT.PASSWORD, so typed characters are masked. The value itself is still read
     * and saved as plain text.
     */
    private Text fPassword;

    public MelrobexPreferencePage() {
        super();
    }

    public MelrobexPreferencePage(String title) {
        super( title );
    }

    public MelrobexPreferencePage(String title, ImageDescriptor image) {
        super( title, image );
    }

    @Override
    protected Control createContents(Composite parent) {
        // Outer column layout with zero margins, so the bordered header and the separator reach
        // the edges of the page area.
        Composite composite = new Composite( parent, SWT.NONE );
        composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        GridLayout layout = new GridLayout( 1, false );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout( layout );
        // The header gets the list background color. The link and logo below copy that color, or
        // they would show the default widget background over it.
        Composite header = new Composite( composite, SWT.BORDER );
        header.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        header.setLayout( new GridLayout( 1, false ) );
        header.setBackground( PlatformUI.getWorkbench().getDisplay().getSystemColor( SWT.COLOR_LIST_BACKGROUND ) );

        Link link = new Link( header, SWT.WRAP );
        link.setLayoutData( new GridData( SWT.BEGINNING, SWT.TOP, true, false ) );
        // Only the text inside the anchor tags is clickable. Clicking it fires the selection
        // listener below.
        link.setText( "You can change the settings for the <a>Melrobex</a> plugin on this page." );
        // Clicking the link opens the Melrobex site in the external browser. Browser or URL
        // failures are only logged, so the preference dialog stays usable.
        link.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Asks the workbench browser support for an external browser. A failure to
                    // create it surfaces as the PartInitException caught below.
                    IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
                    browser.openURL( new URL( "http://www.melrobex.com" ) );
                } catch (PartInitException e1) {
                    MelrobexUIPlugin.log( e1 );
                } catch (MalformedURLException e1) {
                    MelrobexUIPlugin.log( e1 );
                }
            }
        } );
        // Matches the header's list colors so the link blends into the header box.
        link.setBackground( header.getBackground() );
        link.setForeground( PlatformUI.getWorkbench().getDisplay().getSystemColor( SWT.COLOR_LIST_FOREGROUND ) );

        Label logo = new Label( header, SWT.NONE );
        logo.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false ) );
        logo.setImage( MelrobexImages.getLargeLogo() );
        logo.setBackground( header.getBackground() );

        // Horizontal separator that divides the header from the settings below.
        Label label = new Label( composite, SWT.SEPARATOR | SWT.HORIZONTAL );
        label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

        Label description = new Label( composite, SWT.WRAP );
        GridData layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
        // Without a width hint, a wrapping label asks for the width of its whole text on one line
        // and widens the dialog. With the hint of 50 character widths, it wraps instead.
        layoutData.widthHint = this.convertWidthInCharsToPixels( 50 );
        description.setLayoutData( layoutData );
        description.setText( "If you have a download membership with melrobex you can provide your credentials below. This will allow the evolution player to download the advertisement free songs in the future." );

        Composite autComposite = new Composite( composite, SWT.NONE );
        autComposite.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        // Two columns, so each row is a caption label followed by its text field. The fields take
        // the remaining width.
        GridLayout autLayout = new GridLayout( 2, false );
        // Zero horizontal margin keeps the captions aligned with the description and checkbox
        // above and below.
        autLayout.marginWidth = 0;
        autComposite.setLayout( autLayout );

        Label userName = new Label( autComposite, SWT.NONE );
        userName.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false ) );
        userName.setText( "User Name:" );
        fUserName = new Text( autComposite, SWT.BORDER | SWT.SINGLE | SWT.LEFT );
        fUserName.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        fUserName.setText( MelrobexPreferences.getUserName() );

        Label password = new Label( autComposite, SWT.NONE );
        password.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false ) );
        password.setText( "Password:" );
        fPassword = new Text( autComposite, SWT.BORDER | SWT.SINGLE | SWT.LEFT | SWT.PASSWORD );
        fPassword.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
        fPassword.setText( MelrobexPreferences.getPassword() );

        fAutoDownload = new Button( composite, SWT.CHECK );
        fAutoDownload.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false ) );
        fAutoDownload.setText( "Download songs from Melrobex" );
        // This key must match the one written in performOk and polled by MelrobexDownloader.
        fAutoDownload.setSelection( MelrobexPreferences.isEnabled( MelrobexPreferences.AUTO_DOWNLOAD ) );

        Label explain = new Label( composite, SWT.WRAP );
        GridData explainLayoutData = new GridData( SWT.FILL, SWT.CENTER, true, false );
        // The 20-pixel indent places the explanation under the checkbox text rather than under the
        // box itself. The small width hint makes the long sentence wrap rather than widen the
        // page.
        explainLayoutData.horizontalIndent = 20;
        explainLayoutData.widthHint = this.convertWidthInCharsToPixels( 20 );
        explain.setLayoutData( explainLayoutData );
        explain.setText( "With this option enabled the Evolution Player will automatically retrieve a random song from Melrobex every few minutes." );

        return composite;
    }

    /**
     * Nothing is set up here. All values are read later, in createContents.
     */
    public void init(IWorkbench workbench) {
    }

    @Override
    public boolean performOk() {
        // All three values are written every time OK is pressed, even when unchanged. The result
        // of PreferencePage.performOk, true by default, lets the dialog close.
        MelrobexPreferences.setEnabled( MelrobexPreferences.AUTO_DOWNLOAD, fAutoDownload.getSelection() );
        MelrobexPreferences.setUserName( fUserName.getText() );
        MelrobexPreferences.setPassword( fPassword.getText() );
        return super.performOk();
    }

}
