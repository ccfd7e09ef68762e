package dorsafen.otv.sdk.drm;

import java.io.IOException;

/**
 * Thrown when the licence server refuses a key request with its own error code.
 */
public class SSPException extends IOException {
    private final int mErrorCode;

    public SSPException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
