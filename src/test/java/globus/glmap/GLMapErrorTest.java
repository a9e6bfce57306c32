/*
 * Checks how GLMapError splits a code into a domain flag and a value, and how it renders and
 * classifies them.
 */
package globus.glmap;

import static org.junit.Assert.*;

import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLMapErrorTest {
    @Test
    public void domainsAndCodes() {
        // The flag picks the domain: 0x1000 HTTP, 0x2000 CURL, 0x4000 XZ, 0x8000 Valhalla, 0x0800
        // ERRNO; the low bits are the code.
        GLMapError http = new GLMapError(0x1000 | 404, "Not Found");
        assertEquals("HTTP", http.getErrorDomain());
        assertEquals(404, http.getErrorCode());
        assertTrue(http.isHTTPError() && http.isHTTPError(404) && !http.isHTTPError(403));
        // The message is appended only when it has text; empty and null both print just domain and
        // code.
        assertEquals("HTTP 404: Not Found", http.toString());
        assertEquals("CURL 7", new GLMapError(0x2000 | 7, "").toString());
        assertEquals("XZ 2", new GLMapError(0x4000 | 2, null).toString());
        assertEquals("Valhalla 5", new GLMapError(0x8000 | 5, null).toString());
        assertEquals("ERRNO 0", new GLMapError(GLMapError.Success, null).toString());

        // ENOSPC comes from OsConstants, so the code matches this platform's errno value.
        GLMapError full = new GLMapError(0x0800 | OsConstants.ENOSPC, "full");
        assertEquals("ERRNO", full.getErrorDomain());
        assertEquals(OsConstants.ENOSPC, full.getErrorCode());
        assertTrue(full.isSystemError() && full.isSystemError(GLMapError.ENOSPC));
        assertFalse(full.isCancelled());
        // Exact flag only: a second domain flag never matches.
        GLMapError mixed = new GLMapError(0x0800 | 0x1000 | GLMapError.ECANCELED, null);
        assertFalse(mixed.isSystemError(GLMapError.ECANCELED));
        assertFalse(mixed.isCancelled());
        assertTrue(new GLMapError(0x0800 | GLMapError.ECANCELED, null).isCancelled());
    }
}
