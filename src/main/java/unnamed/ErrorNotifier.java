/*
 * Turns security event codes into user-facing messages and delivers them on the thread that
 * created the singleton. The Handler is built during init, so init must run on a thread with a
 * Looper, and getInstance stays null until then; later init calls are ignored. Each message is
 * posted to that handler. If no listener is registered when it runs, it is appended to
 * pendingMessages instead.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

public final class ErrorNotifier extends SecurityEventCallback
{
    public static interface MessageListener
    {
        void onMessage(String message);
    }

    private static ErrorNotifier instance = null;

    private Context context = null;
    private Handler handler = new Handler();
    private boolean notified = false;
    
    /**
     * Each listener is stored as a key mapped to itself, so adding the same listener twice keeps
     * one entry.
     */
    public HashMap<MessageListener, MessageListener> listeners = new HashMap<MessageListener, MessageListener>();
    public ArrayList<String> pendingMessages = new ArrayList<String>();
    
    private ErrorNotifier(Context context)
    {
        this.context = context;
    }

    public static void init(Context context)
    {
        if (instance == null)
            instance = new ErrorNotifier(context);
    }

    public static ErrorNotifier getInstance()
    {
        return instance;
    }

    @Override
    public final void onSecurityEvent(IntValue arg)
    {
        String message = null;
        // Only codes 1 and 3 produce a message; any other code is dropped without posting.
        switch (arg.value)
        {
        case 1:
            message = "You updated your system to a new version. You'll need a working internet connection to play movies again.";
            break;
        case 3:
            message = "Application data is corrupted. You may need to reinstall the app.";
            break;
        }

        if (message != null)
        { 
            final String m = message;
            handler.post(new Runnable()
            {
                public final void run()
                {
                	if(listeners.size() == 0)
                	{
                		pendingMessages.add(m);
                	}
                	else
                	{
                		// Iterates over a copy so onMessage may change listeners without a
                		// ConcurrentModificationException; an exception from one listener does not
                		// stop the rest.
                		ArrayList <MessageListener> l = new ArrayList<MessageListener>(listeners.values());
	
	                    for (MessageListener listener : l)
	                    {
	                        try
	                        {
	                            listener.onMessage(m);
	                        }
	                        catch (Exception e)
	                        {
	
	                        }
	                    }
                    
                	}
                }
            });
        }
    }
}
