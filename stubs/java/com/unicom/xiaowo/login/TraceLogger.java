/* Stand-in for China Unicom quick-login SDK (not served): log sink the app implements. */
package com.unicom.xiaowo.login;

public interface TraceLogger {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);

    void error(String tag, String msg, Throwable throwable);
}
