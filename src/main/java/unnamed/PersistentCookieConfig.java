/*
 * Keeps the request cookie store across app runs. The constructor loads a serialized
 * BasicCookieStore from a CryptoManager file, trying one read and then the encrypted one, and
 * reset writes the store back after the parent's reset. Any failure while loading leaves an empty
 * store, so a missing or damaged file never stops construction. Debug is always reported on, files
 * are always overridden and no cache directory is named.
 */
package unnamed;

import android.content.Context;

import org.apache.http.impl.client.BasicCookieStore;

import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.security.CryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PersistentCookieConfig extends DefaultRequestConfig {

	/**
	 * Taken from the CryptoManager singleton in the constructor; both hasFile there and writeFile
	 * in reset dereference it.
	 */
	private CryptoManager cryptoManager = null;
	// flag
	boolean persistent = true;
	
	@Override
	public final boolean isDebugEnabled() {
		// Debug output is always on for requests made with this config.
		return true;
	}

	@Override
	public final boolean isResumeEnabled() {
		// Resume follows the persistent flag, which defaults to true.
		return persistent;
	}

	@Override
	public final String getCacheDirectory() {
		return "";
	}

	@Override
	public final RequestFilePolicies getFilePolicy() {
		return RequestFilePolicies.OVERRIDE;
	}
	
	@Override
	public final synchronized void reset() {
		// Serializes the cookie store into "hss_default_cookies" after the parent reset. A failure
		// is only printed, and the previous file is left as it was.
		super.reset();
		// save cookies
		ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // Serializes the whole store with Java serialization; the reads in the constructor
            // cast the result to BasicCookieStore.
            oos.writeObject(cookieStore);
            oos.flush();
            // write in file
            cryptoManager.writeFile(baos.toByteArray(), "hss_default_cookies");
            // done
            oos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(oos != null) { 
				try {
					oos.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(baos != null) { 
				try {
					baos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public PersistentCookieConfig(Context context) {
		// The parent is built first, then its inherited cookieStore field is replaced by the
		// loaded or empty store.
		super(context);
        // get crypto manager
        cryptoManager = CryptoManager.getInstance();
        // create new cookie store
        cookieStore = new BasicCookieStore();
        
        // read from stored cookies
        if(cryptoManager.hasFile("hss_default_cookies")) {
        	ByteArrayInputStream bais = null;
        	ObjectInputStream ois = null;
        	try {
        		// read file
	        	bais = new ByteArrayInputStream(cryptoManager.readFile("hss_default_cookies", false));
	            ois = new ObjectInputStream(bais);
	            // If the file holds another type, the cast throws and the second read is tried.
	            cookieStore = (BasicCookieStore)ois.readObject();
        	}
        	catch (Exception ex) {
        		// The first failure is only printed before the other read is tried.
        		ex.printStackTrace();
        		try {
					// read file, encrypted
					bais = new ByteArrayInputStream(cryptoManager.readFile("hss_default_cookies", true));
		            ois = new ObjectInputStream(bais);
		            // If this second read fails too, the catch below falls back to an empty store,
		            // and the saved cookies are not used.
		            cookieStore = (BasicCookieStore)ois.readObject();
				}
        		catch (Exception e) {
					e.printStackTrace();
					// new instance
					cookieStore = new BasicCookieStore();
				}
			}
        	finally {
	        	if(bais != null) {
	            	try {
	            		bais.close();
					}
	            	catch (Exception ex) {
						ex.printStackTrace();
					}
	        	}
	        	if(ois != null) {
	            	try {
	            		ois.close();
					}
	            	catch (Exception ex) {
						ex.printStackTrace();
					}
	        	}
			}
        }
        else {
        	// With no stored file, the store starts empty.
        	cookieStore = new BasicCookieStore();
        }
	}
}
