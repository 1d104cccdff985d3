/*
 * Runs the same flow as TestFirstFragment; only the page and title number 3 differ.
 */
package com.TelbeRa.test;

import com.telbera.test.R;

/**
 * The rules of the certified test: TestFirstFragment with its own page and title.
 */
public class TestNextRulesFragment extends TestFirstFragment
{
    @Override
    public int getLayoutId() {
        return R.layout.fragment_test_next_rules;
    }

    @Override
    public int getTitleNumber() {
        return 3;
    }
}
