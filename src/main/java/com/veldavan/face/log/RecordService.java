/*
 * A process-wide event log shared through getInstance. initSDK sets the product and, once, the log
 * file path. init starts a flow with a new session id and the zimId. Each recordEvent both appends
 * its line to the file and queues it in memory. reportLogs hands the queue to the network proxy
 * and puts the lines back on error. zimEnd records a final event, reports, then clears zimId.
 * Field access happens under the instance lock, but the proxy call itself runs outside it.
 */
package com.veldavan.face.log;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.IDTNetWokProxy;
import com.veldavan.face.utils.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 埋点日志. 每个事件一行, 以逗号分隔, 第 16 个字段 (下标 15) 是事件名, 其后是 key=value 参数;
 * 事件追加到本次流程的日志文件 (files/dtf_record/), 并由 reportLogs 经 zimUploadLog 上报,
 * 上报成功后丢弃.
 */
public class RecordService {

    private static final RecordService sInstance = new RecordService();

    private Context context;
    private String product;
    private String sessionId = newSessionId();
    private String zimId;
    private File logFile;
    /**
     * The counter is never reset by init, so event numbers keep rising across flows in the same
     * process.
     */
    private long sequence;
    private final List<String> pendingLogs = new ArrayList<String>();

    public static RecordService getInstance() {
        return sInstance;
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public synchronized void initSDK(Context context, String product) {
        this.context = context.getApplicationContext();
        this.product = product;
        // Only the first call picks a file. Later initSDK calls keep appending to it until
        // resetLogFilePath chooses a new one.
        if (logFile == null) {
            resetLogFilePath(context);
        }
    }

    /**
     * 新流程: 新的会话 id, 记录 zimId
     */
    public synchronized void init(Context context, String zimId) {
        this.context = context.getApplicationContext();
        this.zimId = zimId;
        this.sessionId = newSessionId();
    }

    public synchronized void resetLogFilePath(Context context) {
        // This only builds paths; nothing is written until recordEvent appends a line.
        File dir = new File(context.getApplicationContext().getFilesDir(), "dtf_record");
        // The name is the current time to the millisecond in the pattern yyyyMMdd_HHmmss_SSS,
        // followed by .log.
        logFile = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".log");
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void recordEvent(int level, String name, String... params) {
        StringBuilder line = new StringBuilder();
        // There are sixteen fixed fields, with the event name last at index 15. A null product,
        // zimId or context becomes an empty field.
        String[] fields = {
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()),
                "1", product, context == null ? "" : context.getPackageName(), sessionId, zimId,
                String.valueOf(sequence++), String.valueOf(level), "android", Build.MODEL,
                Build.VERSION.RELEASE, Build.CPU_ABI, String.valueOf(Process.myPid()),
                Thread.currentThread().getName(), "event", name};
        for (String field : fields) {
            // Every field, including the last, is followed by a comma, so the parameters start
            // right after the sixteenth comma. For example, event zimEnd with ("zimId","abc") ends
            // in ",event,zimEnd,zimId=abc".
            line.append(clean(field)).append(',');
        }
        // Params are read as key and value pairs joined by "&". A trailing key without a value is
        // dropped, so ("a","1","b") gives "a=1", and null params give none.
        for (int i = 0; params != null && i + 1 < params.length; i += 2) {
            line.append(i == 0 ? "" : "&").append(clean(params[i])).append('=').append(clean(params[i + 1]));
        }
        String text = line.toString();
        // The line is queued even when there is no log file or the write fails. The queue grows
        // until reportLogs succeeds.
        pendingLogs.add(text);
        try {
            if (logFile != null) {
                // A failed write is swallowed so that logging never throws into the caller's flow.
                LogUtils.appendLine(logFile, text);
            }
        } catch (Throwable ignored) {
        }
    }

    public void recordException(Throwable t) {
        recordEvent(4, "exception", "errMsg", getStackTraceString(t));
    }

    /**
     * 把待上报的日志交给网络代理; 成功后丢弃, 失败则放回等待下次上报
     */
    public void reportLogs() {
        // The proxy is read before taking the lock. With no proxy or nothing queued, the method
        // returns and keeps the lines for a later call.
        IDTNetWokProxy proxy = ToygerConfig.getInstance().getNetworkProxy();
        final List<String> logs;
        synchronized (this) {
            if (proxy == null || pendingLogs.isEmpty()) {
                return;
            }
            // The queue is copied and cleared under the lock, so events recorded while the upload
            // is running go into the now-empty queue.
            logs = new ArrayList<String>(pendingLogs);
            pendingLogs.clear();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("logs", logs);
        proxy.zimUploadLog(params, new APICallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
            }

            @Override
            public void onError(String errorCode, String msg, String rpcId) {
                synchronized (RecordService.this) {
                    // The failed batch is put back at the front, ahead of events recorded since,
                    // so the lines keep their original order for the next attempt.
                    pendingLogs.addAll(0, logs);
                }
            }
        });
    }

    /**
     * 流程结束: 上报本次流程的日志
     */
    public void zimEnd() {
        // The end event is recorded before reporting so that it travels in the same batch as the
        // rest of the flow's lines.
        recordEvent(2, "zimEnd", "zimId", zimId);
        reportLogs();
        synchronized (this) {
            // zimId is cleared only after reporting, so later events carry an empty zimId field
            // until the next init.
            zimId = null;
        }
    }

    private static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    private static String clean(String value) {
        // Commas become semicolons and newlines become spaces, which keeps one event per line and
        // the field positions fixed. null becomes "".
        return value == null ? "" : value.replace(',', ';').replace('\n', ' ');
    }
}
