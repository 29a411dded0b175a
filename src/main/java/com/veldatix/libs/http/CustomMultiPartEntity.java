/*
 * Multipart HTTP entity that reports upload progress and slows the upload down. writeTo wraps the
 * destination in a CountingOutputStream. That stream forwards each block to the real stream and
 * then sleeps for waiteTime milliseconds, and it raises this pause whenever a single write blocks
 * for more than 100 ms. Progress goes to ProgressListener as the bytes sent and the average speed
 * in KB per second since the first write.
 */
package com.veldatix.libs.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
 
    private final ProgressListener listener;
 
    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }
 
    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }
 
    public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }
 
    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // Each call builds a new counting stream, so the counters and the throttle state start
        // over every time the entity is written.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }
 
    public static interface ProgressListener {
        /**
         * num is the cumulative byte count. speed is in KB/s, or 0 when it comes from the
         * single-byte write.
         */
        void transferred(long num, float speed);
    }
 
    public class CountingOutputStream extends FilterOutputStream {
 
        private final ProgressListener listener;
        private long transferred;
		private long time = -1;      
		private long startTime = -1;      
		private long waiteTime = 20;
		private int blockTimes = 0;
		private long writed = 0;
		private long count = 0;
		private long blockTime = 0;
 
        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }
 
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
        	
        	
			if (time == -1) {      
				time = startTime = System.currentTimeMillis();
			}
			
			long t0 = System.currentTimeMillis();
        	// 写入输出流
			out.write(buffer, offset, length);
			writed += length;
			++count;
			long dt;
			
			
			// A write counts as blocked when it takes longer than 100 ms.
			if ((dt = System.currentTimeMillis() - t0) > 100) {
				Debug.i("----[0]---- blockTimes=" + blockTimes + ", writed=" + writed + ", blockTime=" + blockTime + ", dt=" + dt + ", count=" + count);
				// On the first block the pause rises from 20 to 40 ms, and the counters restart so
				// that the next stage measures the writes between blocks.
				if (blockTimes == 0) {
					blockTime = dt;
					writed = 0;
					count = 0;
					waiteTime = 40;
					blockTimes++;
				} else if (blockTimes == 1) {
					// Spreads 90% of the previous block time over the writes made since then; for
					// example, a blockTime of 500 ms over 5 writes gives 90 ms. The larger of this
					// value and the current pause is kept, capped at 100 ms. count is at least 1
					// here because it was just incremented.
					long wt1 = blockTime * 9 / (count * 10);
					waiteTime = waiteTime > wt1 ? waiteTime : wt1;
					if (waiteTime > 100) waiteTime = 100;
					Debug.i("----[1." + blockTimes + "]---- wt1=" + wt1 + ", waiteTime=" + waiteTime);
					blockTimes++;
					writed = 0;
					count = 0;
					blockTime = dt;
				} else if (blockTimes >= 2) {
					// 之后每次block就加10%
					waiteTime *= 1.1f;
					// The multiply truncates to long, so 40 becomes 44 and then 48 (from 48.4),
					// and the cap holds the pause at 100 ms.
					if (waiteTime > 100) waiteTime = 100;
					Debug.i("----[1." + blockTimes + "]---- waiteTime=" + waiteTime);
					blockTimes++;
					writed = 0;
					count = 0;
					blockTime = dt;
				}
			}
			
			
			
			// 用sleep降速
			try {    
				// The sleep follows every block write, and an interruption is swallowed.
				Thread.sleep(waiteTime);    
			} catch (Exception e) {    
			}  
			
			
			// 继续上传
			this.transferred += length;
            long t3 = System.currentTimeMillis();
            // The listener hears about once every 100 ms, but any write shorter than 1024 bytes
            // always reports, including a short final block.
            if ((t3 - time > 100) || length < 1024) {      
            	float st = (float)(t3 - startTime);
            	// Prevents a zero elapsed time from dividing the speed by zero.
            	if (st == 0) {
            		 st = 1;
            	}
            	// For example, 512000 bytes after 2000 ms gives 1000*512000/(2000*1024) = 250
            	// KB/s.
            	float speed = 1000L * transferred / (st * 1024);   //因为时间是毫秒级单位所以 要*1000
            	listener.transferred(transferred, speed);
                time = t3;      
            } 
        }
 
        @Override
        public void write(int oneByte) throws IOException {
            // Single-byte writes skip the throttling and timing and report a speed of 0.
            out.write(oneByte);
            this.transferred++;
            this.listener.transferred(this.transferred, 0);
        }
 
    }
 
}
