/*
 * Wraps another OkHttp request body so its bytes pass through a counting sink, reporting bytes
 * written, total length and a bytes-per-second speed to an optional listener. Type and length come
 * from the wrapped body, and writeTo lets the wrapped body write through a fresh, buffered
 * CountingSink.
 */
package com.veldatix.http.requestBody;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

//进度评估相关
public class ProgressStringRequestBody extends RequestBody{
    protected RequestBody delegate;  //实际的待包装请求体
    protected Listener listener;  //进度监听器
    protected CountingSink countingSink;  //包装完成的Sink

    public ProgressStringRequestBody(RequestBody delegate) {
        this.delegate = delegate;
    }
    public ProgressStringRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            // An IOException is reported as -1, which OkHttp reads as an unknown length.
            return -1;
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counter per call means a repeated write starts counting from zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Without this flush, bytes still held in the Okio buffer would not reach the counter or
        // the real sink.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink{
        private long bytesWritten = 0;
        private long contentLength = 0;
        private long lastRefreshUiTime;  //最后一次刷新的时间
        private long lastWriteBytes;     //最后一次写入字节数据
        private long uploadSize = 1024;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Every non-empty write is counted; only an empty write is passed straight through.
            if (source.size() > 0 || byteCount > 0){
                // This calls the outer body's contentLength(), fetched lazily and fetched again
                // while it is zero or -1.
                if (contentLength <= 0) contentLength = contentLength();  //获得contentLength的值
                Buffer _source = new Buffer();
                long read;
                // The source is drained in chunks of at most 1024 bytes, so a 3000-byte write goes
                // on as 1024, 1024 and 952, each counted and forwarded.
                while ((read = source.read(_source, this.uploadSize)) != -1){  //读取上传源中指定字节的数据并获得拷贝的字节数
                    bytesWritten += read;
                    super.write(_source, read);  //开始实际的上传
                    //计算网络速度
                    long curTime = System.currentTimeMillis();
                    //每100毫秒刷新一次数据
                    if (curTime - lastRefreshUiTime >= 100 || bytesWritten == contentLength) {
                        //计算上传速度
                        long diffTime = curTime - lastRefreshUiTime;
                        // Milliseconds are used and the speed is scaled to bytes per second. For
                        // example, 5000 bytes in 300 ms gives a speed of 16666.
                        if (diffTime == 0) diffTime += 1;
                        // lastRefreshUiTime starts at 0, so the first chunk always passes the 100
                        // ms test and is reported.
                        long diffBytes = bytesWritten - lastWriteBytes;
                        long speed = diffBytes * 1000 / diffTime;
                        if (listener != null){
                            listener.onRequestProgress(bytesWritten, contentLength, speed);
                        }
                        // The time is read again after the callback, so the callback's own time
                        // falls outside the next interval.
                        lastRefreshUiTime = System.currentTimeMillis();
                        lastWriteBytes = bytesWritten;
                    }
                }
            }else{
                super.write(source, byteCount);
            }
        }
    }

    /**
     * Called on the writing thread, and contentLength may be -1.
     */
    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed);
    }
}
