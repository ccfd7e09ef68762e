package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * Thrown or reported when an SSM session request (setup, renew, teardown) fails.
 */
public class SSMException extends IOException {
    /** The failed step: -1352 setup, -1353 renew, -1354 teardown. */
    public final int mErrorType;
    /** The SSM server's error code, 0 when it gave none. */
    public final int mErrorCode;

    public SSMException(String message, int errorType, int errorCode) {
        super(message);
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    public String printException() {
        return "SSMException: " + getMessage() + ", error type = " + mErrorType + ", error code = " + mErrorCode;
    }
}
