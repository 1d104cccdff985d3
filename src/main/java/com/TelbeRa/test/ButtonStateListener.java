package com.TelbeRa.test;

import java.util.HashMap;

/**
 * Callbacks a test screen uses to drive its host's buttons and section timer.
 */
public interface ButtonStateListener  {
    public void enableContinueButton();
    public void enableSubmitButton(HashMap<String,String> startMap,boolean moveReview);
    public void enableNextButton(HashMap<String,String> startMap);
    public void updateSectionTime(String testId,boolean isFinalSubmit);
    public void skipInstructionScreen();
}
