// Stand-in for the mPaaS LoggerFactory: trace and behaviour logs written to android.util.Log.
package com.alipay.mobile.common.logging.api;

import android.util.Log;

import com.alipay.mobile.common.logging.api.behavor.Behavor;

public final class LoggerFactory {

    private static final TraceLogger TRACE_LOGGER = new TraceLogger();
    private static final BehavorLogger BEHAVOR_LOGGER = new BehavorLogger();
    private static final LogContext LOG_CONTEXT = new LogContext();

    private LoggerFactory() {
    }

    public static TraceLogger getTraceLogger() {
        return TRACE_LOGGER;
    }

    public static BehavorLogger getBehavorLogger() {
        return BEHAVOR_LOGGER;
    }

    public static LogContext getLogContext() {
        return LOG_CONTEXT;
    }

    public static final class TraceLogger {
        public void info(String tag, String msg) {
            Log.i(tag, String.valueOf(msg));
        }

        public void debug(String tag, String msg) {
            Log.d(tag, String.valueOf(msg));
        }

        public void error(String tag, String msg) {
            Log.e(tag, String.valueOf(msg));
        }

        public void error(String tag, Throwable t) {
            Log.e(tag, String.valueOf(t), t);
        }
    }

    public static final class BehavorLogger {
        public void event(String eventType, Behavor behavor) {
            Log.i("Behavor", eventType + " seedId=" + behavor.getSeedID());
        }
    }

    /** Logs are written through at once and nothing is uploaded from this machine, so there is nothing to flush or send. */
    public static final class LogContext {
        public void flush(boolean sync) {
        }

        public void uploadAfterSync(String reason) {
        }
    }
}
