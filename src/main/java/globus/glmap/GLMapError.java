/*
 * Wraps an integer error code whose high bits name the error domain and whose low 11 bits hold the
 * domain's own code. getErrorCode strips the domain bits, getErrorDomain picks the name from the
 * first set domain bit, and the is...Error(forCode) methods match domain and code exactly.
 * toString joins domain, code and the optional message.
 */
package globus.glmap;

import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapError {
    private final int code;
    @Nullable
    public final String message;

    /**
     * Plain codes without a domain bit; getErrorDomain reports them as "ERRNO".
     */
    public static final int Success = 0;
    public static final int Empty   = 1;

    /**
     * Each mask is a distinct bit above 0x07FF, so it never collides with the stored code value.
     */
    private static final int SystemMask     = 0x0800;
    private static final int HTTPMask       = 0x1000;
    private static final int CURLMask       = 0x2000;
    private static final int XZMask         = 0x4000;
    private static final int ValhallaMask   = 0x8000;

    public static final int EILSEQ          = OsConstants.EILSEQ;
    public static final int ECANCELED       = OsConstants.ECANCELED;
    public static final int ENOMEM          = OsConstants.ENOMEM;
    public static final int ENOSPC          = OsConstants.ENOSPC;
    public static final int EROFS           = OsConstants.EROFS;
    public static final int EPERM           = OsConstants.EPERM;
    public static final int EEXIST          = OsConstants.EEXIST;
    public static final int EACCES          = OsConstants.EACCES;
    public static final int EBUSY           = OsConstants.EBUSY;

    GLMapError(int code, @Nullable String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        // Example: an HTTP 404 is stored as 0x1000|404 = 4500, and 4500 & 0x07FF gives 404 back.
        return code & 0x07FF;
    }

    public boolean isCancelled() {
        // True only for a system-flagged ECANCELED, not for cancellations reported in another
        // domain.
        return isSystemError(ECANCELED);
    }

    public String getErrorDomain() {
        // Checked in a fixed order, so HTTP wins if several domain bits are set; system errors
        // carry no name of their own and fall through to "ERRNO".
        if(isHTTPError())
            return "HTTP";
        if(isCURLError())
            return "CURL";
        if(isXZError())
            return "XZ";
        if(isValhallaError())
            return "Valhalla";
        return "ERRNO";
    }

    @SuppressWarnings("unused")
    public boolean isSystemError() {
        return (code & SystemMask) != 0;
    }

    public boolean isSystemError(int forCode) {
        // Exact match: fails when any other domain bit is also set.
        return code == (SystemMask | forCode);
    }

    @SuppressWarnings("unused")
    public boolean isHTTPError() {
        return (code & HTTPMask) != 0;
    }

    @SuppressWarnings("unused")
    public boolean isHTTPError(int forCode) {
        return code == (HTTPMask | forCode);
    }

    @SuppressWarnings("unused")
    public boolean isCURLError() {
        return (code & CURLMask) != 0;
    }

    @SuppressWarnings("unused")
    public boolean isCURLError(int forCode) {
        return code == (CURLMask | forCode);
    }

    @SuppressWarnings("unused")
    public boolean isXZError() {
        return (code & XZMask) != 0;
    }

    @SuppressWarnings("unused")
    public boolean isXZError(int forCode) {
        return code == (XZMask | forCode);
    }

    @SuppressWarnings("unused")
    public boolean isValhallaError() {
        return (code & ValhallaMask) != 0;
    }

    @SuppressWarnings("unused")
    public boolean isValhallaError(int forCode) {
        return code == (ValhallaMask | forCode);
    }

    @Override
    @NonNull
    public String toString() {
        // Example: code 4500 with message "Not Found" prints "HTTP 404: Not Found"; a null or
        // empty message prints just "HTTP 404".
        String rv = getErrorDomain() + " " + getErrorCode();
        if(message == null || message.isEmpty())
            return rv;
        return rv + ": " + message;
    }
}
