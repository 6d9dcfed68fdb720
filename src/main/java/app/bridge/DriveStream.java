/*
 * Holds one open Drive response: its connection and body, the scope and page generation allowed to
 * read it, an idle timestamp used for expiry, and a running byte count.
 */
package app.bridge;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/** An open Drive response body that later calls read in chunks. */
public final class DriveStream {
  public final HttpsURLConnection connection;
  public final InputStream stream;
  public final String scope;
  public final long generation;
  public volatile long lastAccess = System.nanoTime();
  public long bytesRead = 0L;

  public DriveStream(
      HttpsURLConnection connection, InputStream stream, String scope, long generation) {
    this.connection = connection;
    this.stream = stream;
    this.scope = scope;
    this.generation = generation;
  }
}
