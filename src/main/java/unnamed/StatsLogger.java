/*
 * Collects stats events as URL-encoded query lines, stores them in a file, and uploads them over
 * HTTP from a dedicated looper thread. logEvent appends a line, saves, and asks the thread to
 * send. sendStats posts the whole buffer and opens a pending buffer, so events logged during the
 * upload are kept apart. The request callbacks then either drop the sent text when the server
 * answers "ok" or merge the pending lines back, and saveLogs writes each result to disk.
 * getInstance returns null until initialize has run.
 */
package unnamed;

import org.apache.http.Header;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSAuthentManager;
import com.cytavex.hss.HSSClockManager;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.requests.handlers.RequestErrors;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class StatsLogger implements RequestCallback, ConnectionChangeReceiver.ConnectionListener
{
    /**
     * Single shared instance, null until initialize is called.
     */
    protected static StatsLogger instance = null;

    NetworkMonitor sendPolicy = null;
    /**
     * Lines waiting to be uploaded; while a request is in flight it holds exactly the text being
     * sent.
     */
    private StringBuffer logBuffer = null;
    /**
     * Non-null only while an upload is in flight; it receives events logged meanwhile so they
     * survive however the request ends.
     */
    private StringBuffer pendingBuffer = null;
    private Thread thread = null;
    private Handler handler = null;
    private long lastSaveTime = 0;
    private long lastSendTime = 0;
    /**
     * Id of the in-flight upload, or -1 when none; the callbacks ignore responses for any other
     * id.
     */
    private int requestId = -1;
    /**
     * logEvent drops events whose level is above this threshold.
     */
    private int maxLevel = HSSAgent.getStatsLevel();
    private int lastLevel = -1;
    private String cachedUrl = null;
    private Context context = null;
    private RequestManager requestManager = null;
    private HSSAgent agent = null;

    private StatsLogger(Context context, HSSAgent agent)
    {
        this.sendPolicy = NetworkMonitor.getInstance();
        this.requestManager = RequestManager.getInstance();
        this.requestId = -1;

        this.context = context;
        this.agent = agent;

        // The thread prepares a looper and builds the handler on it, so message 432 (save) and
        // message 434 (send) run off the caller's thread.
        this.thread = new Thread("HSSStatsThread")
        {
            public final void run()
            {
                Looper.prepare();
                StatsLogger.this.handler = new Handler()
                {
                    public final void handleMessage(Message msg)
                    {
                        switch(msg.what)
                        {
                            case 432:
                                saveLogs();
                                break;
                            case 434:
                                // Sends only while the network monitor reports a connection;
                                // otherwise the message is dropped until the next scheduleSend.
                                if(StatsLogger.this.sendPolicy.isConnected())
                                {
                                    StatsLogger.this.sendStats();
                                }
                                break;
                        }
                    }
                };
                // Wakes the constructor, which waits until the handler exists.
                synchronized(StatsLogger.this.thread)
                {
                    StatsLogger.this.thread.notify();
                }
                Looper.loop();
            }
        };
        this.thread.setDaemon(true);
        // Starting the thread while holding its monitor means notify cannot run before wait
        // releases it, so the handler exists before loadLogs calls scheduleSend.
        synchronized(StatsLogger.this.thread)
        {
            this.thread.start();
            try
            {
                this.thread.wait();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Restores lines left in the file by earlier runs and queues a first send.
        this.loadLogs();
        // Registers for connectivity changes so a reconnect triggers another send attempt.
        ConnectionChangeReceiver.getInstance().addListener((ConnectionChangeReceiver.ConnectionListener)this);
    }

    /**
     * Creates the instance only on the first call; later calls keep the original context and
     * agent.
     */
    public static void initialize(Context context, HSSAgent agent)
    {
        if(StatsLogger.instance == null)
        {
            StatsLogger.instance = new StatsLogger(context,agent);
        }
    }

    public static StatsLogger getInstance()
    {
        return StatsLogger.instance;
    }

    private synchronized void loadLogs()
    {
        String fileName = StatsLogger.this.context.getFilesDir().getAbsolutePath() + "/" + "hss_logs";
        if(StatsLogger.this.logBuffer == null)
        {
            StatsLogger.this.logBuffer = new StringBuffer();
        }
        try
        {
            if(FileUtils.fileExists(fileName))
            {
                byte[] data = FileUtils.readBytes(fileName);
                // Appends rather than assigns, so any lines already in the buffer stay ahead of
                // the file content.
                StatsLogger.this.logBuffer.append(new String(data));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        StatsLogger.this.scheduleSend();
    }

    final synchronized void saveLogs()
    {
        try
        {
            String fileName = StatsLogger.this.context.getFilesDir().getAbsolutePath() + "/" + "hss_logs";
            // Writes logBuffer plus the pending lines, so events logged during an upload reach
            // disk before the response; e.g. "a=1" with pending "b=2" writes "a=1\nb=2".
            StringBuffer buffer = new StringBuffer(StatsLogger.this.logBuffer.toString());
            if(StatsLogger.this.pendingBuffer != null)
            {
                StatsLogger.appendLine(buffer, StatsLogger.this.pendingBuffer.toString());
            }
            byte[] data = buffer.toString().getBytes();
            FileUtils.writeBytes(fileName,data);
            StatsLogger.this.lastSaveTime = System.currentTimeMillis();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private String getStatsUrl()
    {
        String url = null;
        // A non-empty cached URL wins; otherwise the URL is built from the host of the agent's
        // base URL and the service id, and null is returned if parsing fails.
        if(!TextUtils.isEmpty(StatsLogger.this.cachedUrl))
        {
            url = StatsLogger.this.cachedUrl;
        }
        else
        {
            try
            {
                String base = HSSAgent.getHssUrl();
                String host = new URL(base).getHost();
                String serviceId = HSSAgent.getServiceId();
                url = String.format("https://%s/stat/clear?e=stat&m=set&s=%s", host, serviceId);
            }
            catch(Exception exception)
            {

            }
        }
        return url;
    }

    final synchronized void sendStats()
    {
        if(StatsLogger.this.logBuffer == null || StatsLogger.this.logBuffer.length() == 0)
        {
            return;
        }
        // An upload is already in flight or no URL is available: retry in 2000 ms, first removing
        // queued send messages so only one retry waits.
        if(StatsLogger.this.requestId >= 0 || StatsLogger.this.getStatsUrl() == null)
        {
            if(StatsLogger.this.handler != null)
            {
                StatsLogger.this.handler.removeMessages(434);
                StatsLogger.this.handler.sendEmptyMessageDelayed(434,2000);
            }
        }
        else
        {
            // From here until a callback, new events go to pendingBuffer and logBuffer holds
            // exactly the bytes being posted.
            StatsLogger.this.pendingBuffer = new StringBuffer();
            StatsLogger.this.requestManager.addListener((RequestCallback)this);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-Lgy-Hss-Sdk-Version", "4.8.110(e9ed9c3)");
            // The returned id lets the callbacks match this request, and while it is set it also
            // stops further sends.
            StatsLogger.this.requestId = StatsLogger.this.requestManager.startRequestWithData("stats", StatsLogger.this.getStatsUrl(), 1, StatsLogger.this.logBuffer.toString().getBytes(), headers);
        }
    }

    /**
     * Replaces any queued send, including a delayed retry, with an immediate one; does nothing
     * before the handler exists.
     */
    private void scheduleSend()
    {
        if(StatsLogger.this.handler != null)
        {
            StatsLogger.this.handler.removeMessages(434);
            StatsLogger.this.handler.sendEmptyMessage(434);
        }
    }

    /**
     * Joins lines with a newline and skips null or empty text, so no blank lines appear; e.g. ""
     * then "a" gives "a", then "b" gives "a\nb".
     */
    private static void appendLine(StringBuffer buffer, String s)
    {
        if(!TextUtils.isEmpty(s))
        {
            if(buffer.length() > 0)
            {
                buffer.append('\n');
            }
            buffer.append(s);
        }
    }

    /**
     * Returns null for null or empty params or when no authentication manager exists; otherwise
     * adds level, timestamp in seconds, user agent, hashed device id, service id and version to a
     * copy and encodes each pair, in HashMap iteration order, so the order is not fixed.
     */
    private static String buildQuery(Map<String, String> params, int level)
    {
        String queryString = null;
        if(params != null && params.size() != 0)
        {
            StringBuffer buffer;
            if(HSSAuthentManager.getInstance() == null)
            {
                queryString = null;
            }
            else
            {
                buffer = new StringBuffer();
                Map<String, String> allParams = new HashMap<String, String>(params);
                allParams.put("lgy-level",String.valueOf(level));
                try
                {
                    // A failing clock just leaves the timestamp out.
                    allParams.put("lgy-timestamp",String.valueOf(HSSClockManager.getInstance().getCurrentTime() / 1000));
                }
                catch(Exception exception) { }
                if(HSSAuthentManager.getInstance().getUserAgent() != null)
                {
                    allParams.put("rom-id",HSSAuthentManager.getInstance().getUserAgent());
                }
                if(HSSAuthentManager.getInstance() != null && HSSAuthentManager.getInstance().getHashedDeviceId() != null)
                {
                    allParams.put("device-a",HSSAuthentManager.getInstance().getHashedDeviceId());
                }
                if(!TextUtils.isEmpty(HSSAgent.getServiceId()))
                {
                    allParams.put("s",HSSAgent.getServiceId());
                }
                allParams.put("v","4.8.110(e9ed9c3)");
                for(String key : allParams.keySet())
                {
                    if(buffer.length() > 0)
                    {
                        buffer.append('&');
                    }
                    buffer.append(URLEncoder.encode(key));
                    buffer.append('=');
                    String value = allParams.get(key);
                    buffer.append(URLEncoder.encode(value));
                }
                queryString = buffer.toString();
            }
        }
        else
        {
            queryString = null;
        }
        return queryString;
    }

    public final void logEvent(int level, Map<String, String> params)
    {
        try
        {
            String queryString = buildQuery(params,level);
            int currentLevel = this.maxLevel;
            boolean shouldLog = true;
            // The effective threshold is the larger of maxLevel and lastLevel; e.g. maxLevel 2 and
            // lastLevel -1 keep levels 2 and below.
            if(lastLevel > maxLevel)
            {
                currentLevel = this.lastLevel;
            }
            if(level <= currentLevel)
            {
                shouldLog = true;
            }
            else
            {
                shouldLog = false;
            }
            if(shouldLog)
            {
                synchronized(this)
                {
                    StringBuffer buffer = null;
                    // During an upload new lines go to pendingBuffer, so they are not lost when
                    // the sent text is discarded.
                    if(StatsLogger.this.pendingBuffer != null)
                    {
                        buffer = StatsLogger.this.pendingBuffer;
                    }
                    else
                    {
                        buffer = StatsLogger.this.logBuffer;
                    }
                    if(buffer == null)
                    {
                        return;
                    }
                    appendLine(buffer,queryString);
                }
                // Each accepted event is written to disk at once and then a send is requested.
                this.saveLogs();
                this.scheduleSend();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onStarted(int requestId, String url)
    {

    }

    public final void onSuccess(int requestId, byte[] output, String url, Header[] responseHeaders)
    {
        if(requestId == StatsLogger.this.requestId)
        {
            try
            {
                String[] result = new String(output).split("\n",0);
                // The upload counts as accepted only if the first response line equals "ok",
                // ignoring case; the sent text is then dropped and the lines logged during the
                // upload become the new buffer.
                if(result.length > 0 && result[0].equalsIgnoreCase("ok"))
                {
                    synchronized(this)
                    {
                        StatsLogger.this.logBuffer = StatsLogger.this.pendingBuffer;
                        StatsLogger.this.pendingBuffer = null;
                    }
                    StatsLogger.this.saveLogs();
                    StatsLogger.this.lastSendTime = System.currentTimeMillis();
                }
                else
                {
                    // Rejected upload: pending lines are appended after the unsent ones, keeping
                    // order, e.g. "a=1" plus "b=2" gives "a=1\nb=2".
                    synchronized(this)
                    {
                        StatsLogger.appendLine(StatsLogger.this.logBuffer, StatsLogger.this.pendingBuffer.toString());
                        StatsLogger.this.pendingBuffer = null;
                    }
                    StatsLogger.this.saveLogs();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                synchronized(this)
                {
                    StatsLogger.appendLine(StatsLogger.this.logBuffer, StatsLogger.this.pendingBuffer.toString());
                    StatsLogger.this.pendingBuffer = null;
                }
                StatsLogger.this.saveLogs();
            }
            // Clearing the id lets the next sendStats start a new request.
            StatsLogger.this.requestId = -1;
        }
    }

    public final void onFailure(int requestId, RequestErrors requestErrors, String url, byte[] output, Header[] headers)
    {
        if(requestId == StatsLogger.this.requestId)
        {
            synchronized(this)
            {
                // Same merge as a rejected response: nothing that was sent is lost, and the
                // pending lines follow it.
                StatsLogger.appendLine(StatsLogger.this.logBuffer, StatsLogger.this.pendingBuffer.toString());
                StatsLogger.this.pendingBuffer = null;
            }
            StatsLogger.this.requestId = -1;
            StatsLogger.this.saveLogs();
        }
    }

    public final void onConnectionChanged(int connectionType)
    {
        // Any connectivity change asks for an immediate send; the handler still checks that a
        // connection exists.
        scheduleSend();
    }
}
