/*
 * Runs TestFirstFragment's flow unchanged, showing the listening and speaking rules page under
 * title number 3.
 */
package com.TelbeRa.test;

import com.telbera.test.R;

/**
 * How the listening and speaking questions work: TestFirstFragment with its own page and title.
 */
public class TestNextListeningRulesFragment extends TestFirstFragment
{
    @Override
    public int getLayoutId() {
        return R.layout.fragment_test_next_listening_rules;
    }

    @Override
    public int getTitleNumber() {
        return 3;
    }
}
