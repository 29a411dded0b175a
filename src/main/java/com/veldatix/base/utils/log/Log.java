/*
 * Static logging facade over log4j: each level method formats the message with process and thread
 * IDs, plus file, line and method when enabled, and sends it to a logger named by the tag. A
 * static block sets up logcat-only output at level ALL so logging works before init, and init
 * replaces that once with optional rolling-file output at the requested level. File writes are not
 * flushed at once, so every log call also schedules a delayed flush on a one-thread executor. That
 * flush reaches the file through a special logger name that VeldatixRollingFileAppender treats as
 * a flush request.
 */
package com.veldatix.base.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 日志功能的工具类:
 */
public class Log {

    protected Log() {
    }

    protected final static String TAG = "VeldatixLog";
    // 设置缺省堆栈层数
    protected static int mStackTraceIndex = 4;
    // 记录调用Log.init的位置
    protected static String mCaller;
    // 记录缺省日志文件名
    protected static String mLogFileName;
    // 记录是否输出行号标记
    protected static boolean mHasLineNumber;
    // 记录是日志的输出的级别
    protected static String mLogLevel;
    // 记录是否进行过初始化
    protected static boolean hasConfigured;
    // 定义日志大小
    protected final static long SIZE = 1024 * 1024 * 50;
    /**
     * Created only by init; until then flushQueue is null and emitFlush does nothing.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    private static LinkedBlockingQueue<Runnable> flushQueue;

    static {
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setImmediateFlush(false);
        logConfigurator.setRootLevel(Level.ALL);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setUseFileAppender(false);
        try {
            logConfigurator.configure();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置监测的堆栈层数，当前为空实现
     */
    public static void setStackTraceElement(int i) {
    }

    /**
     * 统一初始化, 后续日志打印接口使用日志文件地址,日志级别,是否打印行号
     *
     * @param logFilePath 日志文件路径
     * @param logLevel    日志输出级别,详见org.apache.log4j.Level
     * @param hasLineNum  是否打印日志所在的行号
     * @throws Exception
     */
    public static void init(String logFilePath, boolean hasLineNum, String logLevel) throws Exception {
        // Only the first call applies its settings; later calls change nothing and log an error
        // naming the first configuration and both call sites.
        if (!hasConfigured) {
            final LogConfigurator logConfigurator = new LogConfigurator();
            logConfigurator.setResetConfiguration(true);
            // 默认设置了路径,则记录完整日志到路径中
            if (logFilePath != null && logFilePath.trim().length() > 0) {
                logConfigurator.setUseFileAppender(true);
            } else {
                logConfigurator.setUseFileAppender(false);
            }
            // Rolling file settings are up to 3 backups of 50 MB each; the file name is passed
            // even when it is empty, and the file appender is off in that case.
            logConfigurator.setFileName(logFilePath);
            logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-1p/%.20c: %m%n");
            logConfigurator.setMaxBackupSize(3);
            logConfigurator.setMaxFileSize(SIZE);
            logConfigurator.setImmediateFlush(false);
            // log4j's Level.toLevel maps a null or unknown name to DEBUG.
            logConfigurator.setRootLevel(Level.toLevel(logLevel));
            logConfigurator.setUseLogCatAppender(true);
            logConfigurator.configure();
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            // One frame fewer than format uses, since init reads the stack directly while log
            // calls pass through format; the min clamps the index to the last frame on a short
            // stack.
            StackTraceElement trace = traces[Math.min(traces.length - 1,
                    mStackTraceIndex - 1)];
            mCaller = trace.getFileName() + ":" + trace.getLineNumber();
            mLogFileName = logFilePath;
            mHasLineNumber = hasLineNum;
            mLogLevel = logLevel;

            // Core size 0, at most one thread and a queue of capacity 2: at most one flush runs
            // while two wait, the executor rejects any further task, and the idle thread exits
            // after 60 seconds.
            flushQueue = new LinkedBlockingQueue<>(2);
            threadPoolExecutor = new ThreadPoolExecutor(
                    0, 1, 1 * 60, TimeUnit.SECONDS,
                    flushQueue);
            hasConfigured = true;
        } else {
            String info = "Log has already been initialized as: "
                    + "{logFile=" + mLogFileName + ", hasLineNumber="
                    + mHasLineNumber + ", level=" + mLogLevel + "}, " + "location="
                    + mCaller;
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            StackTraceElement trace = traces[Math.min(traces.length - 1,
                    mStackTraceIndex - 1)];
            String location = String.format(Locale.getDefault(), "(%s:%d):%s",
                    trace.getFileName(), trace.getLineNumber(), info);
            Logger.getLogger(Log.TAG).error(location);
        }
    }

    // 内部方法,统一格式化输出
    protected static String format(String msg, int stackIndex) {
        // Without line numbers the output looks like "(1234.5678): msg"; with them, the file, line
        // and method of the chosen frame come first.
        if (mHasLineNumber) {
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();

            // 防止数组索引越界
            StackTraceElement trace = traces[Math.min(traces.length - 1,
                    stackIndex)];
            return String.format(Locale.getDefault(),
                    "(%s:%d)(%d.%d)/%s: %s", trace.getFileName(),
                    trace.getLineNumber(), android.os.Process.myPid(), android.os.Process.myTid(),
                    trace.getMethodName(), msg);
        } else {
            return String.format(Locale.getDefault(), "(%d.%d): %s",
                    android.os.Process.myPid(), android.os.Process.myTid(), msg);
        }
    }

    /**
     * 强制flush
     */
    public static void flush() {
        // The logger name matches VeldatixRollingFileAppender, which turns this event into a buffer
        // flush.
        Logger flushLogger = getLogger("_ANOAHLOG_FLUSH_");
        flushLogger.setLevel(Level.ALL);
        // Logs a debug event with empty text; the logger's level is forced to ALL so the event
        // passes whatever root level init set.
        flushLogger.debug("");
    }

    public static void d(String tag, String msg) {
        // Every level method below follows this pattern: log synchronously, then request a delayed
        // flush.
        getLogger(tag).debug(format(msg, Log.mStackTraceIndex));
        emitFlush();
    }

    public static void d(String tag, String msg, int stackIndex) {
        getLogger(tag).debug(format(msg, stackIndex));
        emitFlush();
    }

    public static void i(String tag, String msg) {
        getLogger(tag).info(format(msg, Log.mStackTraceIndex));
        emitFlush();
    }

    public static void i(String tag, String msg, int stackIndex) {
        getLogger(tag).info(format(msg, stackIndex));
        emitFlush();
    }

    public static void w(String tag, String msg) {
        getLogger(tag).warn(format(msg, Log.mStackTraceIndex));
        emitFlush();
    }

    public static void w(String tag, String msg, int stackIndex) {
        getLogger(tag).warn(format(msg, stackIndex));
        emitFlush();
    }

    /**
     * The Throwable-only overloads log the printed trace alone, with no pid, tid or caller
     * location.
     */
    public static void w(String tag, Throwable tr) {
        getLogger(tag).warn(getStackTraceString(tr));
        emitFlush();
    }

    public static void w(Throwable tr) {
        getLogger(null).warn(getStackTraceString(tr));
        emitFlush();
    }

    public static void w(String tag, String msg, Throwable tr) {
        getLogger(tag).warn(
                format(msg, Log.mStackTraceIndex) + '\n' + getStackTraceString(tr));
        emitFlush();
    }

    public static void e(String tag, String msg) {
        getLogger(tag).error(format(msg, Log.mStackTraceIndex));
        emitFlush();
    }

    public static void e(String tag, String msg, int stackIndex) {
        getLogger(tag).error(format(msg, stackIndex));
        emitFlush();
    }

    public static void e(Throwable tr) {
        getLogger(null).error(getStackTraceString(tr));
        emitFlush();
    }

    public static void e(String tag, Throwable tr) {
        getLogger(tag).error(getStackTraceString(tr));
        emitFlush();
    }

    public static void e(String tag, String msg, Throwable tr) {
        getLogger(tag).error(
                format(msg, Log.mStackTraceIndex) + '\n' + getStackTraceString(tr));
        emitFlush();
    }

    public static void f(String tag, String msg) {
        getLogger(tag).fatal(format(msg, Log.mStackTraceIndex));
        emitFlush();
    }

    public static void f(String tag, String msg, int stackIndex) {
        getLogger(tag).fatal(format(msg, stackIndex));
        emitFlush();
    }

    public static void f(Throwable tr) {
        getLogger(null).fatal(getStackTraceString(tr));
        emitFlush();
    }

    public static void f(String tag, Throwable tr) {
        getLogger(tag).fatal(getStackTraceString(tr));
        emitFlush();
    }

    public static void f(String tag, String msg, Throwable tr) {
        getLogger(tag).fatal(
                format(msg, Log.mStackTraceIndex) + '\n' + getStackTraceString(tr));
        emitFlush();
    }

    /**
     * printStackTrace includes the chain of causes; a null throwable gives "".
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        Throwable t = tr;
        while (t != null) {
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Null or empty tags fall back to the shared "VeldatixLog" logger.
     */
    private static Logger getLogger(String tag) {
        if (null == tag || tag.length() == 0) {
            return Logger.getLogger(TAG);
        }

        return Logger.getLogger(tag);
    }

    /**
     * The size check skips scheduling when two flushes already wait, and a rejection that gets
     * past it is caught and printed. Each task waits 2.5 seconds before flushing, so a burst of
     * log calls reaches the file within about that delay with at most three flushes in flight.
     * flush() logs straight to log4j rather than through these methods, so it does not schedule
     * another flush.
     */
    private static void emitFlush() {
        if (flushQueue != null && flushQueue.size() < 2) {
            try {
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        flush();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
