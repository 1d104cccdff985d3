/*
 * Implements the three text-change callbacks as no-ops, so an instance used as it is ignores every
 * edit, and a subclass fills in only the hook it uses.
 */
package com.TelbeRa.common;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher with empty bodies, so a caller overrides only the callbacks it needs.
 */
public class CATextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
