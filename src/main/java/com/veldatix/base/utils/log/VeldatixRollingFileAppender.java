package com.veldatix.base.utils.log;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j rolling file appender that treats events from the logger named "_ANOAHLOG_FLUSH_" as a
 * command to flush the buffered writer, writing nothing for them, and appends every other event
 * normally.
 */
public class VeldatixRollingFileAppender extends RollingFileAppender {
	private static final long TIMEOUT = 5000;
	private long creationTime;

	public VeldatixRollingFileAppender(Layout layout, String filename)
			throws IOException {
		super(layout, filename);
		creationTime = System.currentTimeMillis();
	}

	public VeldatixRollingFileAppender(Layout layout, String filename,
			boolean append) throws IOException {
		super(layout, filename, append);
		creationTime = System.currentTimeMillis();
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		// 特殊的flush事件只刷新缓冲区，不写入内容
		if ("_ANOAHLOG_FLUSH_".equals(event.getLoggerName())) {
			// qw is the quiet writer inherited from WriterAppender; flushing it pushes text
			// buffered while immediate flush is off out to the file.
			qw.flush();
		}else{
			super.subAppend(event);
		}
	}
}
