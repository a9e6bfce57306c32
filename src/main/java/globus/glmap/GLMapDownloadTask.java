/*
 * Holds the state of one map dataset download, running in native code and reporting progress and
 * completion back to GLMapManager. The constructor registers the task with the manager before the
 * native start call, and updateProgress and finished push new state out to the manager.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapDownloadTask {
    private final long taskID;
    public int total;
    public int downloaded;
    public float speed;
    public String serverID;
    @Nullable
    public GLMapError error;
    public boolean cancelled;
    @NonNull
    public final GLMapInfo map;
    public final int dataSet;

    GLMapDownloadTask(@NonNull GLMapInfo map, int dataSet) {
        this.map = map;
        this.dataSet = dataSet;
        // NaN marks speed as unknown until the first progress update.
        speed = Float.NaN;
        // Runs before start(), so taskID is not yet assigned while the manager handles this call.
        GLMapManager.onDownloadTaskStarted(this);
        taskID = start(map, dataSet);
    }

    private native long start(@NonNull GLMapInfo map, int dataSet);

    public void cancel() {
        cancelled = true;
        cancelImpl(taskID);
    }

    private void updateProgress(int total, int downloaded, float speed) {
        this.total = total;
        this.downloaded = downloaded;
        this.speed = speed;
        GLMapManager.onDownloadTaskProgress(this);
    }

    @SuppressWarnings("unused")
    private void finished(@Nullable GLMapError error) {
        if (error != null) {
            this.error = error;
            cancelled = true;
        }
        GLMapManager.onDownloadTaskFinished(this);
    }

    private native void cancelImpl(long taskID);
}
