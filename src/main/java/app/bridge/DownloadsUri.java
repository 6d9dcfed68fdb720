/*
 * Returns the MediaStore Downloads collection Uri on the primary external volume.
 */
package app.bridge;

import android.net.Uri;
import android.provider.MediaStore;

public abstract class DownloadsUri {
  public static Uri getDownloadsUri() {
    return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
  }
}
