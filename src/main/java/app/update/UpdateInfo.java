/*
 * Immutable description of one release: version name and code, download URL, expected SHA-256 text
 * and size, all set once by the constructor.
 */
package app.update;

/** Describes one published release. */
public final class UpdateInfo {
    public final String version;
    public final int versionCode;
    public final String downloadUrl;
    public final String sha256;
    public final long size;

    public UpdateInfo(String version, int versionCode, String downloadUrl, String sha256, long size) {
        this.version = version; this.versionCode = versionCode; this.downloadUrl = downloadUrl; this.sha256 = sha256; this.size = size;
    }
}
