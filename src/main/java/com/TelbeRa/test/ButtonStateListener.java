/*
 * Callback contract a host implements so test screens can toggle continue, submit and next
 * buttons, report section time and skip instructions.
 */
package com.TelbeRa.test;

import java.util.HashMap;

public interface ButtonStateListener  {
    public void enableContinueButton();
    public void enableSubmitButton(HashMap<String,String> answers,boolean enabled);
    public void enableNextButton(HashMap<String,String> answers);
    public void updateSectionTime(String time,boolean isUrgent);
    public void skipInstructionScreen();
}
