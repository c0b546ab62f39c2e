/*
 * Transfer indicator for downloads: it supplies a download icon, the client's current downloads,
 * and captions that include the count.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.network.FileTransfer;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import org.eclipse.swt.graphics.Image;

public class DownloadIndicator extends TransferIndicator {

    /**
     * Created once per indicator from the plugin's image descriptor.
     */
    private final Image fImage;
    private final Client fClient;

    public DownloadIndicator() {
        fImage = EvolutionPlayerUIPlugin.getImageDescriptor(
                "icons/download.gif").createImage();
        // The client is fetched once at construction; each refresh asks it for its current
        // downloads.
        fClient = CorePlugin.getDefault().getClient();
    }

    @Override
    protected Image getImage() {
        return fImage;
    }

    @Override
    protected FileTransfer[] getTransfers() {
        return fClient.getDownloads();
    }

    @Override
    protected String getNoTransferText() {
        return "No downloads";
    }

    @Override
    protected String getTransferText(FileTransfer[] downloads) {
        // A single transfer reads "One download:"; any other count is prefixed, so 3 gives "3
        // downloads:".
        return downloads.length == 1 ? "One download:" : downloads.length
                + " downloads:";
    }
}
