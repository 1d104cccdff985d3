/*
 * A WebView subclass with only the constructor that layout inflation needs; it adds no behaviour
 * of its own.
 */
package com.TelbeRa.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the layouts name, inflated through the (Context, AttributeSet) constructor.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
