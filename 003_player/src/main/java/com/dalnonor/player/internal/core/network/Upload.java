package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.FileTransfer;
import com.dalnonor.player.core.network.TransferProgressMonitor;

/***************************************************************************************
 * Upload tracks the progress of a media file being uploaded.
 **************************************************************************************/
public class Upload extends FileTransfer {
  private final TransferProgressMonitor fMonitor;

  /************************************************************************************
   * Constructor - Initializes the class and starts the progress monitor.
   * 
   * @param length
   *          is the length of the upload
   * @param mediaInfo
   *          is the information obtained from the media object
   ***********************************************************************************/
  public Upload(int length, MediaInfo mediaInfo) {
    super(mediaInfo);

    // Each Upload owns its own monitor, and its total work is set once to the upload length.
    fMonitor = new TransferProgressMonitor();
    // The task name is left empty; only the length is used by getLength.
    fMonitor.beginTask("", length);
  }

  /************************************************************************************
   * getLength: 
   * @return the monitor's length
   ***********************************************************************************/
  @Override
  public int getLength() {
    return fMonitor.getLength();
  }

  /************************************************************************************
   * Transfered: Reports that more of the upload was transfered.
   * 
   * @param worked
   *          is the amount transfered
   ***********************************************************************************/
  public void transfered(int worked) {
    // The argument is the amount added since the last call, not the running total.
    fMonitor.worked(worked);
  }

  /************************************************************************************
   * getPercentage: Returns the returned percentage value.
   * 
   *  @return percentage
   ***********************************************************************************/
  @Override
  public int getPercentage() {
    return fMonitor.getPercentage();
  }

  /************************************************************************************
   * getSpeed: Returns the upload speed
   * 
   *  @return speed
   ***********************************************************************************/
  @Override
  public double getSpeed() {
    return fMonitor.getSpeed();
  }

  /************************************************************************************
   * getTransfered: Returns the amount transfered so far.
   ***********************************************************************************/
  @Override
  public int getTransfered() {
    // Length, percentage, speed and the amount transferred all come from the same monitor, so they
    // stay consistent.
    return fMonitor.getTransfered();
  }
}
