/*
 * An uploadFile call waiting for its source file: where and how to upload.
 */
package unnamed;

public class UploadRequest {
    public final long conn;
    public final String path;
    public final String opId;
    public final String mode;
    public final int timeoutMs;

    public UploadRequest(long conn, String path, String opId, String mode, int timeoutMs) {
        this.conn = conn;
        this.path = path;
        this.opId = opId;
        this.mode = mode;
        this.timeoutMs = timeoutMs;
    }
}
