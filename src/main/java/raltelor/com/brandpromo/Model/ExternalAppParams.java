/*
 * Plain holder for call-to-action parameters: six string fields, each with a getter and a setter,
 * with no checks or defaults, so a field that was never set reads as null.
 */
package raltelor.com.brandpromo.Model;

/**
 * Parameters of a call to action that opens another application, read from the query of a
 * promo link (see BrandUtil.openExternalApp).
 */
public class ExternalAppParams {
	/**
	 * Each setter stores its value as given. Nothing is trimmed, checked or copied between fields,
	 * and an empty string stays empty instead of becoming null.
	 */
	private String mActionString;
	private String mTargetUri;
	private String mButtonText;
	private String mMarketUri;
	private String mPackagerId;
	private String mMessage;

	public String getActionString() {
		return mActionString;
	}

	public void setActionString(String actionString) {
		mActionString = actionString;
	}

	public String getTargetUri() {
		return mTargetUri;
	}

	public void setTargetUri(String targetUri) {
		mTargetUri = targetUri;
	}

	public String getButtonText() {
		return mButtonText;
	}

	public void setButtonText(String buttonText) {
		mButtonText = buttonText;
	}

	public String getMarketUri() {
		return mMarketUri;
	}

	public void setMarketUri(String marketUri) {
		mMarketUri = marketUri;
	}

	public String getPackagerId() {
		return mPackagerId;
	}

	public void setPackagerId(String packagerId) {
		mPackagerId = packagerId;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
