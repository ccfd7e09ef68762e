/*
 * Wraps android.util.Log with static methods that prefix each message with the calling method's
 * name and line number. Each method also warns when a tag exceeds 23 characters and splits
 * messages of 900 characters or more into numbered parts. Verbose, debug and info output is gated
 * by one shared static level, where 1 allows info, 2 adds debug and 3 adds verbose. Warn and error
 * ignore the level. Every level except always is suppressed while Utils.isUTTest() reports true.
 * The level starts at 1 and is changed only through setLogLevel.
 */
package dorsafen.otv.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.utility.Utils;

public final class OTVLog {
    /**
     * Zero or below silences verbose, debug and info; any value of 3 or more behaves like 3.
     */
    private static int mLogLevel = 1;

    private enum LogType {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public static void checkTag(String TAG) {
        // Android rejects longer tags for loggability checks on older releases. The warning is
        // issued even when the message itself is later suppressed by level, because each logging
        // method checks the tag first.
        if (TAG.length() > 23) {
            w("OTVLog", "TAG passed to OTVLog exceeds 23 chars, please consider revision of " + TAG);
        }
    }

    public static void v(String TAG, String msg) {
        // generateMsg must be called directly from each public method, because it reads the caller
        // two stack frames above itself.
        String customizedMsg = generateMsg(msg);
        checkTag(TAG);
        if (customizedMsg != null) {
            // Verbose requires a level of 3 or more; for example, a level of 2 prints debug and
            // info but not verbose.
            if (checkLogLevel(3) && !Utils.isUTTest()) {
                // Verbose logs are enabled, print them
                if (customizedMsg.length() < 900) {
                    Log.v(TAG, customizedMsg);
                } else {
                    // Exactly 900 characters already takes this path and is logged as one part
                    // prefixed "(1/1) ".
                    createLongMessage(customizedMsg, TAG, LogType.VERBOSE);
                }
            }
        }
    }

    public static void d(String TAG, String msg) {
        String customizedMsg = generateMsg(msg);
        checkTag(TAG);
        if (customizedMsg != null) {
            if (checkLogLevel(2) && !Utils.isUTTest()) {
                // Debug logs are enabled, print them
                if (customizedMsg.length() < 900) {
                    Log.d(TAG, customizedMsg);
                } else {
                    createLongMessage(customizedMsg, TAG, LogType.DEBUG);
                }
            }
        }
    }

    public static void i(String TAG, String msg) {
        String customizedMsg = generateMsg(msg);
        checkTag(TAG);
        if (customizedMsg != null) {
            if (checkLogLevel(1) && !Utils.isUTTest()) {
                // Info logs are enabled, print them
                if (customizedMsg.length() < 900) {
                    Log.i(TAG, customizedMsg);
                } else {
                    createLongMessage(customizedMsg, TAG, LogType.INFO);
                }
            }
        }
    }

    public static void w(String TAG, String msg) {
        String customizedMsg = generateMsg(msg);
        checkTag(TAG);
        if (customizedMsg != null) {
            // Warn and error skip the level check and are suppressed only during unit tests.
            if (!Utils.isUTTest()) {
                if (customizedMsg.length() < 900) {
                    Log.w(TAG, customizedMsg);
                } else {
                    createLongMessage(customizedMsg, TAG, LogType.WARN);
                }
            }
        }
    }

    public static void e(String TAG, String msg) {
        String customizedMsg = generateMsg(msg);
        checkTag(TAG);
        if (customizedMsg != null) {
            if (!Utils.isUTTest()) {
                if (customizedMsg.length() < 900) {
                    Log.e(TAG, customizedMsg);
                } else {
                    createLongMessage(customizedMsg, TAG, LogType.ERROR);
                }
            }
        }
    }

    public static void e(String TAG, String msg, Throwable tr) {
        // The stack trace is appended to the message and the text goes through the two-argument e.
        // The prefix therefore names the frame two levels above generateMsg, which here is this
        // overload.
        e(TAG, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     Print out to adb logcat without the checking of Verbose/Debug/Info logs enabled or not.
     Don't use this function unless it is necessary to have the information in adb logcat all the time.
     **/
    public static void always(String TAG, String msg) {
        // Unlike the other methods, this one logs even during unit tests, though it still adds the
        // prefix and splits long text.
        String customizedMsg = generateMsg(msg);
        checkTag(TAG);
        if (customizedMsg != null) {
            if (customizedMsg.length() < 900) {
                Log.i(TAG, customizedMsg);
            } else {
                createLongMessage(customizedMsg, TAG, LogType.INFO);
            }
        }
    }


    private static void createLongMessage(String message, String tag, LogType type) {
        int msgLength = message.length();
        int splitCount = 900;
        // Rounded up: 1900 characters gives 3 parts of 900, 900 and 100, and an exact multiple
        // such as 1800 gives 2 parts of 900.
        int requiredParts = (msgLength + splitCount - 1) / splitCount;
        List<String> msgList = new ArrayList<>();
        for (int part = 0; part < requiredParts; part++) {
            int startIndex = part * splitCount;
            // Clamps the last part to the end of the message so substring stays in range.
            int endIndex = (part + 1) * splitCount;
            if (endIndex > message.length()) {
                endIndex = message.length();
            }
            msgList.add(message.substring(startIndex, endIndex));
        }
        for (int i = 0; i < msgList.size(); i++) {
            String partMsg = msgList.get(i);
            // The part prefix is added after splitting, so each logged line can be the
            // 900-character slice plus a few characters of numbering.
            partMsg = String.format("(%d/%d) ", i + 1, msgList.size()) + partMsg;
            switch (type) {
                case VERBOSE:
                    Log.v(tag, partMsg);
                    break;
                case DEBUG:
                    Log.d(tag, partMsg);
                    break;
                case INFO:
                    Log.i(tag, partMsg);
                    break;
                case WARN:
                    Log.w(tag, partMsg);
                    break;
                case ERROR:
                    Log.e(tag, partMsg);
                    break;
            }
        }
    }


    /**
     * Builds "methodName: lineNumber msg" from the frame two levels up: index 0 is this method,
     * index 1 the public logging method and index 2 its caller.
     */
    private static String generateMsg(String msg) {
        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        // The stack trace may omit frames on some virtual machines. A trace shorter than three
        // frames yields null, and every caller then drops the message entirely.
        if (stackTraceElements != null && stackTraceElements.length >= 3) {
            StackTraceElement stackTraceElement = stackTraceElements[2];
            return new StringBuilder(stackTraceElement.getMethodName())
                    .append(": ")
                    .append(stackTraceElement.getLineNumber())
                    .append(" ")
                    .append(msg)
                    .toString();
        } else {
            return null;
        }
    }

    // Log level setter fun
    public static void setLogLevel(int logLevel) {
        // No range check: any int is accepted and interpreted by checkLogLevel.
        mLogLevel = logLevel;
    }

    public static int logLevel() {
        return mLogLevel;
    }

    private static boolean checkLogLevel(int level) {
        // A message at level n prints when n does not exceed the configured level, so a configured
        // level of 1 admits only info, which is 1.
        return level <= mLogLevel;  // For now, V>D>I, means V can see everything
    }

}
