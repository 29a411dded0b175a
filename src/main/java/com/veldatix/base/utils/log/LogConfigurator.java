package com.veldatix.base.utils.log;

/**
 * Log4j set-up of {@link Log}: logcat and/or a rolling log file, from de.mindpipe.android:android-logging-log4j.
 */
public class LogConfigurator extends de.mindpipe.android.logging.log4j.LogConfigurator {
}
