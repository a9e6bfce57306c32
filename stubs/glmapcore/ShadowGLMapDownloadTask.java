// Stand-in for the native map core (glmapcore), which cannot be had here: downloads of data set
// files from the map server into the write storage.
package glmapcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import globus.glmap.GLMapDownloadTask;
import globus.glmap.GLMapError;
import globus.glmap.GLMapInfo;
import globus.glmap.GLMapStorageFile;
import glmapcore.ShadowGLMapInfo.MapState;

@Implements(value = GLMapDownloadTask.class, isInAndroidSdk = false)
public class ShadowGLMapDownloadTask {
    /** A copy of a URL into the write storage on the engine's thread; it finishes once. */
    abstract static class Download implements Runnable {
        private final AtomicBoolean done = new AtomicBoolean();
        private final String url;
        private final String name;
        private long handle;

        Download(String url, String name) {
            this.url = url;
            this.name = name;
        }

        abstract void progress(long total, long downloaded, float speed);

        abstract void finish(GLMapError error);

        long start() {
            handle = Handles.put(this);
            Handles.worker.execute(this);
            return handle;
        }

        void cancel() {
            if (done.compareAndSet(false, true))
                end(Handles.cancelled());
        }

        private void end(GLMapError error) {
            Handles.remove(handle);
            finish(error);
        }

        @Override
        public void run() {
            if (done.get())
                return;
            GLMapError error = null;
            GLMapStorageFile file = null;
            long begin = System.nanoTime();
            try {
                if (name.isEmpty())
                    throw new FileNotFoundException(url);
                URLConnection connection = Server.check(new URL(url).openConnection());
                long total = connection.getContentLengthLong(), downloaded = 0;
                file = ShadowGLMapManager.writeStorage().findFile(name, true);
                try (InputStream in = connection.getInputStream(); OutputStream out = file.openOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; !done.get() && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        progress(total, downloaded, (float) (downloaded * 1e9 / (System.nanoTime() - begin)));
                    }
                }
            } catch (IOException e) {
                error = Server.errorOf(e);
            }
            if (done.compareAndSet(false, true)) {
                if (error != null && file != null)
                    file.delete();
                end(error);
            } else if (file != null) {
                file.delete();
            }
        }
    }

    @RealObject
    private GLMapDownloadTask real;

    @Implementation
    protected long start(GLMapInfo info, int dataSet) {
        MapState map = Handles.of(info);
        int previous = map.states[dataSet];
        map.states[dataSet] = GLMapInfo.State.IN_PROGRESS;
        GLMapDownloadTask task = real;
        return new Download(ShadowGLMapManager.server() + "/" + map.file(dataSet), map.file(dataSet)) {
            @Override
            void progress(long total, long downloaded, float speed) {
                map.temp[dataSet] = downloaded;
                ReflectionHelpers.callInstanceMethod(task, "updateProgress", ClassParameter.from(int.class, (int) total),
                        ClassParameter.from(int.class, (int) downloaded), ClassParameter.from(float.class, speed));
            }

            @Override
            void finish(GLMapError error) {
                map.temp[dataSet] = 0;
                map.states[dataSet] = error == null ? GLMapInfo.State.DOWNLOADED : previous;
                ReflectionHelpers.callInstanceMethod(task, "finished", ClassParameter.from(GLMapError.class, error));
                ShadowGLMapManager.stateChanged(map.id(), dataSet);
            }
        }.start();
    }

    @Implementation
    protected void cancelImpl(long taskID) {
        ShadowGLMapManager.CancelDownloadTask(taskID);
    }
}
