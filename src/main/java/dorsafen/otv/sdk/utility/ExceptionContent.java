/*
 * Read-only carrier for an error's type, code and message; an instance built with the one-argument
 * constructor reports code 0 and an empty message.
 */
package dorsafen.otv.sdk.utility;

public class ExceptionContent {
    private int mType = 0;
    private int mCode = 0;
    private String mMessage = "";

    public ExceptionContent(int type) {
        mType = type;
    }

    public ExceptionContent(int type, int code, String message) {
        mType = type;
        mCode = code;
        mMessage = message;
    }

    public int getType() {
        return mType;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
