/*
 * Bean whose getters expose snake_case names such as content_id and transaction_type, so
 * bean-based serialisation yields those keys directly. It nests a Content_metadata and a Device
 * and leaves any field that is not set null.
 */
package com.raltavo.beinsports.analytics.model;

/**
 * The "properties" JSON sent with the Youbora start.
 */
public class Properties {

	private String filename;
	/**
	 * Null until set, because this class does not create the nested object.
	 */
	private Content_metadata content_metadata;
	private Device device;
	private String content_id;
	private String quality;
	private String transaction_type;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Content_metadata getContent_metadata() {
		return content_metadata;
	}

	public void setContent_metadata(Content_metadata content_metadata) {
		this.content_metadata = content_metadata;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getContent_id() {
		return content_id;
	}

	public void setContent_id(String content_id) {
		this.content_id = content_id;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getTransaction_type() {
		return transaction_type;
	}

	public void setTransaction_type(String transaction_type) {
		this.transaction_type = transaction_type;
	}
}
