package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.network.FileTransfer;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import org.eclipse.swt.graphics.Image;

/**
 * Indicator for the client's uploads, shown with the upload icon.
 */
public class UploadIndicator extends TransferIndicator {

    private final Image fImage;
    private final Client fClient;

    public UploadIndicator() {
        fImage = EvolutionPlayerUIPlugin.getImageDescriptor(
                "icons/upload.gif").createImage();
        fClient = CorePlugin.getDefault().getClient();
    }

    @Override
    protected Image getImage() {
        return fImage;
    }

    @Override
    protected FileTransfer[] getTransfers() {
        return fClient.getUploads();
    }

    @Override
    protected String getNoTransferText() {
        return "No uploads";
    }

    @Override
    protected String getTransferText(FileTransfer[] uploads) {
        return uploads.length == 1 ? "One upload:" : uploads.length
                + " uploads:";
    }
}
