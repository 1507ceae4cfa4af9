/*
 * Collects usage reports per client and per product, and sends them to a check-in server as one
 * HTTP GET, retrying after a one-minute delay. reportUsage stores one ProductCheckin per product
 * in the client's map and posts a delayed MSG_SEND_CHECKIN. The handler then calls
 * sendCheckinForClient, which gathers the unsent entries, builds a URL from the first one plus an
 * includes list for the rest, and runs the request on a new thread. The shared mSending flag
 * defers new work while a request is running, and a successful reply marks the client's entries
 * sent.
 */
package com.cytavex.player;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CheckinManager {
   /**
    * Delay in milliseconds (60000 ms, one minute) used for every delayed post and every retry in
    * this class.
    */
   private static final int DELAY_CHECKIN = 60000;
   private static final int MSG_SCHEDULE_CHECKIN = 1;
   private static final int MSG_SEND_CHECKIN = 2;
   private static final String CHECKIN_URL= "https://time.checkin.example/checkin?e=checkin";
   
   private static final String TAG = "CheckinManager";
   
   public enum LgyProduct{LGY_PLAYER, LGY_DRM, LGY_SDRM_PLAYER, LGY_HSS}
   
   private static CheckinManager sInstance = null;
   
   private Context mContext = null;
   
   /**
    * Maps the client string (sent as service-id) to at most one entry per product. It is read and
    * written under synchronized(this) in reportUsage, mustCheckinForClient and
    * sendCheckinForClient, and under the same lock by the worker thread.
    */
   private HashMap<String, HashMap<LgyProduct, ProductCheckin> > mClients = new HashMap<String, HashMap<LgyProduct,ProductCheckin>>();
   
   /**
    * Set when sendCheckinForClient starts a request. It is cleared when the request finishes,
    * fails, or has nothing to send. While it is true, reportUsage and the handler put their work
    * off by DELAY_CHECKIN.
    */
   private boolean mSending = false;
   /**
    * Client whose request is running; the worker thread reads this field to choose which entries
    * to mark sent and which client to retry.
    */
   private String mCurrentClient = null;
   
   /**
    * One reported product. sent turns true only after a successful reply, blocked records whether
    * that reply was "not ok", and theA holds the extra string from reportUsage, sent as the "a"
    * parameter.
    */
   public class ProductCheckin {
      public String client;
      public LgyProduct product;
      public String version;
      public String build;
      public String theA;
      
      public String productName;
      public boolean sent;
      public boolean blocked;
      
      public boolean drm;
   }
   
   /**
    * Built with no Looper argument, so it handles messages on the looper of the thread that first
    * creates the singleton.
    */
   private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch(msg.what) {
         case MSG_SCHEDULE_CHECKIN:
         {
            // A report that arrives during a request is posted again a minute later. Removing
            // older schedule messages first leaves only the newest deferred report pending.
            if(mSending) {
               mHandler.removeMessages(MSG_SCHEDULE_CHECKIN);
               Message message = mHandler.obtainMessage(MSG_SCHEDULE_CHECKIN, msg.obj);
               mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
            } else {
               // Once no request is running, the saved report goes back through reportUsage, which
               // now takes the branch that stores it.
               ProductCheckin productCheckin = (ProductCheckin)msg.obj;
               reportUsage(productCheckin.client, productCheckin.product, productCheckin.version, productCheckin.build, productCheckin.theA, productCheckin.drm);
            }
         }
         break;
         case MSG_SEND_CHECKIN:
         {
            sendCheckinForClient((String)msg.obj);
         }
         break;
         }
      }
   };
   
   /**
    * Creates the single instance lazily on first call; later calls ignore their context argument.
    */
   public static CheckinManager getInstance(Context context) {
      if(sInstance == null) {
         sInstance = new CheckinManager(context);
      }
      return sInstance;
   }
   
   private CheckinManager(Context context) {
      // Keeps the application context rather than the caller's, since it is held for the
      // singleton's whole life.
      mContext = context.getApplicationContext();
   }
   
   
   
   /**
    * Records a report and, unless a request is in flight, pushes the client's send one minute into
    * the future.
    */
   public void reportUsage(String client, LgyProduct product, String version, String build, String extra, boolean drm) {
      synchronized(this) {
         HashMap<LgyProduct, ProductCheckin> checkins = mClients.get(client);
         // An empty map is created on the first report for a client, even on the deferred path, so
         // later lookups by client succeed.
         if(checkins == null) {
            checkins = new HashMap<CheckinManager.LgyProduct, CheckinManager.ProductCheckin>();
            mClients.put(client, checkins);
         }
         
         // While sending, the report is not stored in the map; it travels inside a
         // MSG_SCHEDULE_CHECKIN. For example, two reports during one request leave only the second
         // one queued.
         if(mSending) {
            ProductCheckin productCheckin = new ProductCheckin();
            productCheckin.client = client;
            productCheckin.product = product;
            productCheckin.version = version;
            productCheckin.build = build;
            productCheckin.theA = extra;
            productCheckin.productName = nameForProduct(product);            
            productCheckin.drm = drm;
            
            Message message = mHandler.obtainMessage(MSG_SCHEDULE_CHECKIN, productCheckin);
            mHandler.removeMessages(MSG_SCHEDULE_CHECKIN);
            mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
         } else {
            ProductCheckin productCheckin = checkins.get(product);
            
            // A fresh entry is made when the product has none, or for LGY_HSS when the drm flag
            // differs from the stored one. The fresh entry starts with sent false, so the next
            // send includes it.
            if(productCheckin == null || productCheckin.product == LgyProduct.LGY_HSS && productCheckin.drm != drm) {
               productCheckin = new ProductCheckin();
               productCheckin.product = product;
               productCheckin.productName = nameForProduct(product);
               productCheckin.version = version;
               productCheckin.build = build;
               productCheckin.theA = extra;
               productCheckin.drm = drm;
               checkins.put(product, productCheckin);
            } else {
               // Fires only for an existing entry while some entry of the client is still unsent.
               if(mustCheckinForClient(client)) {
                  mHandler.removeMessages(MSG_SEND_CHECKIN, client);
                  Message message = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
                  mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
               }
            }
            // In every non-sending case this leaves exactly one pending send for the client, a
            // minute out. For example, reports at 0 s and 30 s give a send at 90 s.
            mHandler.removeMessages(MSG_SEND_CHECKIN, client);
            Message message = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
            mHandler.sendMessageDelayed(message, DELAY_CHECKIN); 
         }  
      }
   }
   
   /**
    * True only if the client has at least one entry not yet sent; false for an unknown client or
    * when all entries are sent.
    */
   private boolean mustCheckinForClient(String client) {
      synchronized(this) {
         boolean ret = false;
         HashMap<LgyProduct, ProductCheckin> checkins = mClients.get(client);
         if(checkins != null) {
            Collection<ProductCheckin> collection = checkins.values();
            for(ProductCheckin pc : collection) {
               if(!pc.sent) {
                  ret = true;
                  break;
               }
            }
         }
         
         return ret;
      }
   }
   
   /**
    * Gives the product string used in the product parameter and in the includes list; every enum
    * value has a case.
    */
   private String nameForProduct(LgyProduct product) {
      String ret = null;
      switch (product) {
      case LGY_DRM:
      {
         ret = "lgydrm";
      }
      break;
      
      case LGY_HSS:
      {
         ret = "lgyhss";
      }
      break;
      
      case LGY_PLAYER:
      {
         ret = "lgyplayer";
      }
      break;
      
      
      case LGY_SDRM_PLAYER:
      {
         ret = "lgysdrmplayer";
      }
      break;
      
      }
      return ret;
   }
   
   /**
    * Runs on the handler's thread; the HTTP work itself is handed to a worker thread.
    */
   private void sendCheckinForClient(final String client) {
      synchronized(this) {
         HashMap<CheckinManager.LgyProduct, ProductCheckin> checkins = mClients.get(client);
         if(checkins != null) {
            // Another request is running, so the same client is tried again after the delay.
            if(mSending) {
               Message message = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
               mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
            } else {
               // Set before collecting, so reports arriving during the request take reportUsage's
               // deferred path.
               mSending = true;
               final ArrayList<ProductCheckin> todo = new ArrayList<CheckinManager.ProductCheckin>();
               // Products are checked in a fixed order: HSS, SDRM_PLAYER, DRM, PLAYER. The first
               // unsent one becomes the main product, and the rest go into includes.
               ProductCheckin productCheckin = checkins.get(LgyProduct.LGY_HSS);
               if(productCheckin != null && !productCheckin.sent)
                  todo.add(productCheckin);
               
               productCheckin = checkins.get(LgyProduct.LGY_SDRM_PLAYER);
               if(productCheckin != null && !productCheckin.sent)
                  todo.add(productCheckin);
               
               productCheckin = checkins.get(LgyProduct.LGY_DRM);
               if(productCheckin != null && !productCheckin.sent)
                  todo.add(productCheckin);
               
               productCheckin = checkins.get(LgyProduct.LGY_PLAYER);
               if(productCheckin != null && !productCheckin.sent)                        
                  todo.add(productCheckin);
               
               
               // Everything is already sent, so the flag is cleared and no request is made.
               if(todo.size() == 0) {
                  mSending = false;
               } else {
                  String mac = getMac();                                    
                  // Without a device id no request is sent. The removeMessages call has no object,
                  // so it drops pending sends for every client before reposting this one.
                  if(mac == null) {
                     
                     //checkin fail, post message again
                     mSending = false;
                     Message message = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
                     mHandler.removeMessages(MSG_SEND_CHECKIN);
                     mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
                     return;
                  }
                  ProductCheckin first = todo.get(0);
                  final StringBuilder sb = new StringBuilder();
                  sb.append(CHECKIN_URL);
                  if(mac != null)
                     sb.append(String.format("&device-id=%s", mac));
                  // The rom-id value is appended as getRomId builds it, while the other free-text
                  // values are URL-encoded.
                  sb.append(String.format("&rom-id=%s", getRomId()));
                  sb.append(String.format("&service-id=%s", URLEncoder.encode(client)));
                  sb.append(String.format("&product=%s", first.productName));
                  sb.append(String.format("&version=%s", URLEncoder.encode(first.version)));
                  sb.append(String.format("&build=%s", URLEncoder.encode(first.build)));
                  // Timestamp in whole seconds since the epoch.
                  sb.append(String.format("&stamp=%d", System.currentTimeMillis()/1000));
                  sb.append(String.format("&activation=%s", first.drm ? "drm" : "default"));
                  if(first.theA != null && first.theA.length() > 0)
                     sb.append(String.format("&a=%s", URLEncoder.encode(first.theA)));
                  if(todo.size() > 1) {
                     sb.append(String.format("&includes=%s", URLEncoder.encode(formatIncludes(todo))));
                  }
                  
                  // Recorded before the thread starts, because the worker uses this field rather
                  // than the local client.
                  mCurrentClient = client;
                  // The network request runs on its own thread, so the handler's thread is not
                  // blocked while it waits for the server.
                  new Thread() {
                     @Override
                     public void run() {
                        InputStream is = null;
                        try {
                           URLConnection connection = new URL(sb.toString()).openConnection();
                           connection.connect();
                           
                           if(connection instanceof HttpURLConnection) {
                              int respCode = ((HttpURLConnection)connection).getResponseCode();
                              // A non-200 reply clears the flag and retries after the delay; the
                              // entries stay unsent.
                              if(respCode != HttpURLConnection.HTTP_OK) {
                                 mSending = false;
                                 Message message = mHandler.obtainMessage(MSG_SEND_CHECKIN, mCurrentClient);
                                 mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
                                 return;
                              }
                           }
                           
                           is = connection.getInputStream();
                           
                           byte[] buf = new byte[64];
                           int len;
                        
                           ByteArrayOutputStream baos = new ByteArrayOutputStream();
                           // Reads the whole reply body into memory 64 bytes at a time until read
                           // stops returning data.
                           while((len = is.read(buf)) > 0) {
                              baos.write(buf, 0, len);
                           }
                           
                           boolean block = false;
                           // A body of "not ok", in any letter case, ends the process, so nothing
                           // after System.exit runs.
                           if(new String(baos.toString()).equalsIgnoreCase("not ok")) {
                              System.exit(0);
                              block = true;
                           }
                           
                           // update checkins status
                           synchronized(CheckinManager.this) {
                              HashMap<LgyProduct, ProductCheckin> checkins = mClients.get(mCurrentClient);
                              if(checkins != null) {
                                 Collection<ProductCheckin> collection = checkins.values();
                                 for(ProductCheckin pc : collection) {
                                    pc.sent = true;
                                    pc.blocked = block;                                    
                                 }
                              }                              
                           }
                           
                           mSending = false;
                        } catch (Exception e) {
                           // Any exception while connecting, reading or parsing the URL clears the
                           // flag and retries the client after the delay.
                           mSending = false;
                           Message message = mHandler.obtainMessage(MSG_SEND_CHECKIN, mCurrentClient);
                           mHandler.sendMessageDelayed(message, DELAY_CHECKIN);
                        } finally {
                           // The stream is closed on every path, and errors from closing are
                           // ignored.
                           if(is != null) {                             
                              try {
                                 is.close();
                              } catch (Exception e2) {
                              }
                           }
                        }
                     };
                  }.start();
               }
            }
         }  
      }
   }
   
   /**
    * Skips index 0, which is already sent as the main product, and joins the rest with ';' as
    * name:version:build. For example, three entries give "b:1:2;c:3:4".
    */
   private String formatIncludes(ArrayList<ProductCheckin> todo) {
      StringBuilder sb = new StringBuilder();
      for(int i = 1; i < todo.size(); ++i) {
         if(i > 1)
            sb.append(';');
         ProductCheckin pc = todo.get(i);
         sb.append(String.format("%s:%s:%s", pc.productName, pc.version, pc.build));
      }
      return sb.toString();
   }
      
	/**
	 * When WifiInfo is available, the Wi-Fi MAC address is written to a "mac" file in the cache
	 * directory and returned. Without WifiInfo, that file is read instead. The method returns null
	 * when neither works, including when getMacAddress gives null and the write throws.
	 */
	private String getMac() {
	   
	   WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	   WifiInfo wi = wm.getConnectionInfo();
	   if(wi != null) {
	      String mac = wi.getMacAddress();
	      FileOutputStream fos = null;
	      try {
	         fos = new FileOutputStream(mContext.getCacheDir().getPath() + "/mac");
	         fos.write(mac.getBytes());
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	      finally {
	         if(fos != null) {
	            try {
	               fos.close();
	            } catch (Exception e2) {
	               e2.printStackTrace();
	            }
	         }
	      }
	      return mac;
	   }
	   else {
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      FileInputStream fis = null;
	      try {
	         fis = new FileInputStream(mContext.getCacheDir().getPath() + "/mac");
	         byte[] buf = new byte[64];
	         int len;
	         
	         while((len = fis.read(buf)) > 0) {
	            baos.write(buf, 0, len);	         	
	         }	         
	         // Returns the whole cached file contents as the id, decoded with the default charset.
	         return new String(baos.toByteArray());
	      } catch (Exception e) {
	         e.printStackTrace();
	      } 
	      finally {
	         if(fis != null) {
	            try {
                  fis.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
	         }
	      }
	      return null;
	   }  
	}
	
	/**
	 * Same pattern as getMac: the device id from TelephonyManager is cached in an "imei" file and
	 * read back from it when the service reports none.
	 */
	private String getIMEI() {
	   FileOutputStream fos = null;
	   TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	   // getDeviceId is called twice, once for the null check and again for the value.
	   if(tm.getDeviceId() != null) {
	      String imei = tm.getDeviceId();
	      
         try {
            fos = new FileOutputStream(mContext.getCacheDir().getPath() + "/imei");
            fos.write(imei.getBytes());
         } catch (Exception e) {
            e.printStackTrace();
         }
         finally {
            if(fos != null) {
               try {
                  fos.close();
               } catch (Exception e2) {
                  e2.printStackTrace();
               }
            }
         }
	      
	      return imei;
	   } else {
         FileInputStream fis = null;
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           
	      try {
	         fis = new FileInputStream(mContext.getCacheDir().getPath() + "/imei");	    
            byte[] buf = new byte[64];
            int len;
            
            String imei = null;
            while((len = fis.read(buf)) > 0) {
               baos.write(buf, 0, len);	         	
            }
            
            imei = new String(baos.toByteArray());
            return imei;
         } catch (Exception e) {
            e.printStackTrace();
         }
	      
	      finally {
	         if(fis != null) {
	            try { 
                  fis.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
	         }
	      }
	   }
	   
	   return null;
	}
	
	/**
	 * Builds a slash-joined string from manufacturer, model, "Android", release, incremental
	 * build, the text of a new CpuInfo, and the literal 0x0.
	 */
	private String getRomId() {
	   CpuInfo cpuInfo = new CpuInfo();
	   String cpuStr = cpuInfo.toString();
	   
	   StringBuilder sb = new StringBuilder();
	   sb.append(Build.MANUFACTURER);
	   sb.append('/').append(Build.MODEL);
	   sb.append("/Android/").append(Build.VERSION.RELEASE);
	   sb.append('/').append(Build.VERSION.INCREMENTAL);
	   sb.append('/').append(cpuStr);
	   sb.append("/0x0");
	   
	   return sb.toString();
	}
}
