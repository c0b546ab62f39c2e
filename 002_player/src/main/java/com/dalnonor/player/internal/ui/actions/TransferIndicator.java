package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.network.FileTransfer;
import com.dalnonor.player.internal.core.PathUtils;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Status bar icon for a kind of file transfer. Its tooltip lists the running transfers, read
 * each time it is shown, with the percentage done.
 */
public abstract class TransferIndicator extends ContributionItem {

    protected abstract Image getImage();

    protected abstract FileTransfer[] getTransfers();

    protected abstract String getNoTransferText();

    protected abstract String getTransferText(FileTransfer[] transfers);

    @Override
    public void fill(final Composite parent) {
        final Label label = new Label(parent, SWT.NONE);
        label.setImage(getImage());

        final ToolTip toolTip = new ToolTip(label) {
            @Override
            protected Composite createToolTipContentArea(final Event event, final Composite toolTipParent) {
                final Composite result = new Composite(toolTipParent, SWT.NONE);
                result.setLayout(new GridLayout(1, false));
                final FileTransfer[] transfers = getTransfers();
                new Label(result, SWT.NONE).setText(transfers.length == 0 ? getNoTransferText()
                        : getTransferText(transfers));
                for (final FileTransfer transfer : transfers) {
                    new Label(result, SWT.NONE).setText(PathUtils.getSongName(transfer.getMediaInfo())
                            + " (" + transfer.getPercentage() + "%)"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return result;
            }
        };
        toolTip.setShift(new Point(15, 15));
        toolTip.activate();
    }
}
