package app.bridge;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * MediaStore.Downloads and VOLUME_EXTERNAL_PRIMARY need API 29 or later.
 */
public abstract class DownloadsUris {

  /** Content Uri of the Downloads collection on the primary external volume. */
  public static Uri downloadsUri() {
    // This is the Downloads collection for insert and query, not a file Uri.
    return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
  }
}
