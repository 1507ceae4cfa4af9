package com.cytavex.hss.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents Agent errors and give info about the error.
 */
public class HSSError implements Serializable{

	/**
	 * Error when an internal network error occurs
	 */
	public static final int NETWORK_ERROR = 0;
	/**
	 * Error when update is needed
	 */
	public static final int UPDATE_NEEDED = 1;
	/**
	 * Error when a security action is pending
	 */
	public static final int SECURITY_ACTION_PENDING = 2;
	/**
	 * Error when geolocation couldn't be retrieved
	 */
	public static final int GEOLLOC_ERROR = 3;
	/**
	 * Error when device activation needs a replacement
	 */
	public static final int ACTIVATION_REPLACE_NEEDED = 4;
	/**
	 * Error when device activation is available but needs confirmation
	 */
	public static final int ACTIVATION_CONFIRM_ADD_NEEDED = 5;
	/**
	 * Error when activation is impossible
	 */
	public static final int ACTIVATION_IMPOSSIBLE = 6;
	/**
	 * Error when an error occurs with a file management
	 */
	public static final int FILE_ERROR = 7;
	/**
	 * Error when HSSAgent has an internal error
	 */
	public static final int INTERNAL_ERROR = 8;
	/**
	 * Error when the server has an issue (server error)
	 */
	public static final int SERVER_ERROR = 9;
	
	/**
	 * Changing this value makes errors serialized with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -5959471228358957512L;
	
	/** The error type */
	public int what;
	/** The error details (not serialized) */
	public String details;
	/** Error function-specific information if needed */
	public int extra;
	
	/**
	 * Constructor.
	 * @param what the error type (among constants like {@link HSSError#NETWORK_ERROR})
	 * @param extra a function-specific integer
	 * @param details other details about the error
	 */
	public HSSError(int what, int extra, String details){
		this.what = what;
		this.extra = extra;
		this.details = details;
	}

	// only the error type and extra value are serialized
	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		// Only what and extra go on the stream, in this order; readObject must read them back in
		// the same order.
		stream.writeInt(this.what);
		stream.writeInt(this.extra);
	}
	
	/**
	 * details is never read back, so a deserialized error always has null details; what and extra
	 * come back in write order.
	 */
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		this.what = stream.readInt();
		this.extra = stream.readInt();
	}
	
}
