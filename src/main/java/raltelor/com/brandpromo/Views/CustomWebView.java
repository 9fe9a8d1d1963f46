package raltelor.com.brandpromo.Views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView that can show a page's full-screen (custom) view, e.g. an HTML5 video, over the
 * activity's window, and hide it again (BrandWebActivity does so on back).
 */
public class CustomWebView extends WebView {

	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private WebChromeClient mChromeClient;

	public CustomWebView(Context context) {
		super(context);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mChromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only one custom view at a time; a second one is refused.
				if (mCustomView != null || !(getContext() instanceof Activity)) {
					callback.onCustomViewHidden();
					return;
				}
				ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
				decor.addView(view, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mCustomView = view;
				mCustomViewCallback = callback;
				setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				if (mCustomView == null) {
					return;
				}
				ViewGroup parent = (ViewGroup) mCustomView.getParent();
				if (parent != null) {
					parent.removeView(mCustomView);
				}
				mCustomView = null;
				setVisibility(View.VISIBLE);
				if (mCustomViewCallback != null) {
					mCustomViewCallback.onCustomViewHidden();
					mCustomViewCallback = null;
				}
			}
		};
		setWebChromeClient(mChromeClient);
	}

	/**
	 * @return true while a full-screen custom view is shown
	 */
	public boolean inCustomView() {
		return mCustomView != null;
	}

	/**
	 * Removes the full-screen custom view and shows the page again.
	 */
	public void hideCustomView() {
		if (mCustomView != null) {
			mChromeClient.onHideCustomView();
		}
	}
}
