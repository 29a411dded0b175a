package com.veldatix.base.utils.log;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Log4j set-up of {@link Log}: logcat and/or a rolling log file, from de.mindpipe.android:android-logging-log4j.
 * The log file is written by {@link VeldatixRollingFileAppender}, which turns {@link Log#flush()} into a flush.
 */
public class LogConfigurator extends de.mindpipe.android.logging.log4j.LogConfigurator {

    /**
     * Turns the file appender off for super.configure(), so the superclass adds no file appender
     * of its own. The flag is then restored and VeldatixRollingFileAppender is added in its place.
     */
    @Override
    public void configure() {
        boolean toFile = isUseFileAppender();
        setUseFileAppender(false);
        super.configure();
        setUseFileAppender(toFile);
        if (!toFile) {
            return;
        }
        try {
            VeldatixRollingFileAppender appender = new VeldatixRollingFileAppender(new PatternLayout(getFilePattern()), getFileName());
            appender.setMaxBackupIndex(getMaxBackupSize());
            appender.setMaximumFileSize(getMaxFileSize());
            appender.setImmediateFlush(isImmediateFlush());
            Logger.getRootLogger().addAppender(appender);
        } catch (IOException e) {
            // An IOException, such as a log file that can't be opened, leaves configure() as
            // unchecked.
            throw new RuntimeException("Exception configuring log system", e);
        }
    }
}
