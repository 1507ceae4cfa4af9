/*
 * Builds request settings from a label and three flags: the label names the cache directory and
 * decides whether resume is allowed, overwrite picks the file policy, and the two handles flags
 * are returned as given.
 */
package unnamed;

import android.content.Context;

import com.cytavex.tools.requests.handlers.RequestFilePolicies;

/**
 * default request config implementation
 */
public final class LabelledRequestConfig extends DefaultRequestConfig {

	/**
	 * These initial values are all replaced by the constructor.
	 */
	private String label = null;
	private boolean overwrite = true;
	private boolean handlesRedirects = false;
	private boolean handlesProgress = false;
	
	@Override
	public final String getCacheDirectory() {
		// The label is the cache directory, and a null label gives "".
		return (label == null) ? "" : label;
	}

	@Override
	public final RequestFilePolicies getFilePolicy() {
		// overwrite true gives OVERRIDE, and false gives RESUME.
		return (overwrite) ? RequestFilePolicies.OVERRIDE : RequestFilePolicies.RESUME;
	}

	@Override
	public final boolean handlesRedirects() {
		return handlesRedirects;
	}

	@Override
	public final boolean isResumeEnabled() {
		// Resume is enabled only when there is no label, whatever the file policy is.
		return label == null;
	}
	@Override
	public final boolean handlesProgress() {
		return handlesProgress;
	}
	/**
	 * constructor
	 * @param context
	 * @param label the label to build directory
	 * @param overwrite override complete downloads
	 * @param handlesRedirects
	 * @param handlesProgress
	 */
	public LabelledRequestConfig(Context context, String label, boolean overwrite, boolean handlesRedirects, boolean handlesProgress) {
		super(context);
		// Example: a null label with overwrite false gives directory "", policy RESUME and resume
		// enabled; label "x" with overwrite false still gives RESUME, but resume disabled.
		this.label = label;
		this.overwrite = overwrite;
		this.handlesRedirects = handlesRedirects;
		this.handlesProgress = handlesProgress;
	}

}
