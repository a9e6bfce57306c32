// Stand-in for the native map core (glmapcore), which cannot be had here: its network and map
// server access, over java.net.
package glmapcore;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import android.system.OsConstants;

import globus.glmap.GLMapError;

final class Server {
    private Server() {}

    /** The default map server: the server folder beside this class on the class path. */
    static String defaultUrl() {
        String url = Server.class.getResource("server/maps.json").toString();
        return url.substring(0, url.length() - "/maps.json".length());
    }

    /** An HTTP status of 400 or more, as an exception. */
    static final class StatusException extends IOException {
        final int status;
        StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Opens a URL, failing with StatusException when a server answers 400 or more. */
    static URLConnection check(URLConnection connection) throws IOException {
        if (connection instanceof HttpURLConnection http && http.getResponseCode() >= 400)
            throw new StatusException(http.getResponseCode(), http.getResponseMessage());
        return connection;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = check(new URL(url).openConnection()).getInputStream()) {
            return read(in);
        }
    }

    /** A missing file counts as HTTP 404, as a server answers for it. */
    static GLMapError errorOf(IOException e) {
        if (e instanceof StatusException status)
            return Handles.error(0x1000 | status.status, status.getMessage());
        if (e instanceof FileNotFoundException)
            return Handles.error(0x1000 | 404, "Not Found");
        return Handles.systemError(OsConstants.EIO, e.getMessage());
    }
}
