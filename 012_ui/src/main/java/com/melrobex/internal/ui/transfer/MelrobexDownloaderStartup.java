/*
 * Creates and starts a downloader at workbench early startup, so the cycle begins without user
 * action.
 */
package com.melrobex.internal.ui.transfer;

import org.eclipse.ui.IStartup;

public class MelrobexDownloaderStartup implements IStartup {

    public void earlyStartup() {
        MelrobexDownloader downloader = new MelrobexDownloader();
        downloader.start();
    }

}
