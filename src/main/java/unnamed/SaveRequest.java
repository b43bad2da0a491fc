/*
 * A saveFile call waiting for the document picker: where to download from.
 */
package unnamed;

public class SaveRequest {
    public final long conn;
    public final String path;
    public final int timeoutMs;

    public SaveRequest(long conn, String path, int timeoutMs) {
        this.conn = conn;
        this.path = path;
        this.timeoutMs = timeoutMs;
    }
}
