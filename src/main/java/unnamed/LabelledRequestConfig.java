package unnamed;

import android.content.Context;

import com.cytavex.tools.requests.handlers.RequestFilePolicies;

/**
 * default request file implementation
 */
public final class LabelledRequestFile extends DefaultRequestConfig {

	private String label = null;
	private boolean overwrite = true;
	private boolean keepPartial = false;
	private boolean ignoreErrors = false;
	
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
		// Reports the keepPartial flag exactly as passed to the constructor.
		return keepPartial;
	}

	@Override
	public final boolean isResumeEnabled() {
		// Resume is enabled only when there is no label, whatever the file policy is.
		return label == null;
	}
	@Override
	public final boolean handlesProgress() {
		// Reports the ignoreErrors flag exactly as passed to the constructor.
		return ignoreErrors;
	}
	/**
	 * constructor
	 * @param context
	 * @param label the label to build directory
	 * @param overwrite override complete downloads
	 * @param keepPartial
	 * @param ignoreErrors
	 */
	public LabelledRequestFile(Context context, String label, boolean overwrite, boolean keepPartial, boolean ignoreErrors) {
		super(context);
		this.label = label;
		this.overwrite = overwrite;
		this.keepPartial = keepPartial;
		this.ignoreErrors = ignoreErrors;
	}

}
