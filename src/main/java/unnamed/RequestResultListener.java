package unnamed;

import java.util.Map;

/**
 * listener interface for request results
 */
public interface RequestResultListener {
	
	/**
	 * called with the result of a request
	 * @param result the request result
	 * @param resultCode the server result code
	 * @param data the server response data
	 * @param url the request URL
	 * @param type the request result type
	 * @param headers the headers of the response
	 * @return true if processing is done
	 */
	boolean onRequestResult(int result, int resultCode, byte[] data, String url, String type, Map<String, String> headers);
	
}
