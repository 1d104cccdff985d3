package com.TelbeRa.test;

/**
 * Contains the method which can be used to control the title text from other classes. Mainly used by fragment to control the activities' title text, if any.
 */
public interface SetTitleListener {
    /**
     * Set the title of activity given the new title Id
     *
     * @param titleId title id to be set for activity title.
     */
    void setTitleText(int titleId);
}
