/*
 * Holds app-wide settings in one lazily created object: the language pair and its ids, course
 * data, dictionary tables and a special-language typeface kept in a static field. getInstance
 * builds the object on first use from the application context. resetAppLocale turns a hyphenated
 * language code into a Locale for the application.
 */
package com.TelbeRa.defaults;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.TelbeRa.common.CAApplication;

import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;

public class Defaults {
    public final static String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    public static Defaults instance = null;
    public static float tabletFontSizeScaleFactor = 1.5F ;
    public static Typeface specialLanguageTypeface;
    public String fromLanguage, toLanguage;
    public Integer fromLanguageId, toLanguageId,courseId,totalLesson;
    public boolean isDatabaseUpdating = false;
    public Hashtable<String, JSONArray> dictionary;
    public Hashtable<String, JSONArray> reverseDictionary;
    public Hashtable<String, String> reverseKeys;
    public int wordCount = 200;

    public Defaults(Context context) {
        Locale.getDefault().getLanguage();
        Locale.getDefault().getCountry();
        this.specialLanguageTypeface = null;
    }

    /**
     * The object is created only on the first call, and every later call returns that same object
     * whatever context it is given.
     */
    public static Defaults getInstance(Context context) {
        if (null == instance) {
            instance = initInstance(context.getApplicationContext());
        }
        return instance;
    }

    public static Typeface getSpecialLanguageTypeface(Context context) {
        // Only below Lollipop, and only while no typeface is set, does this make sure the
        // singleton exists before the static field is read.
        if (null == specialLanguageTypeface && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Defaults.getInstance(context);
        }

        return specialLanguageTypeface;
    }

    /**
     * Replaces any existing instance unconditionally.
     */
    public static Defaults initInstance(Context context) {
        instance = new Defaults(context);
        return instance;
    }

    public void resetAppLocale(int langId, String langCode) {
        CAApplication app = CAApplication.getApplication();
        // A code such as "pt-BR" splits into language and country, and a three-part code adds a
        // variant. Any other part count passes the whole string as the language.
        final String[] parts = langCode.split("-");
        if(parts.length == 3){
            app.changeLocale(new Locale(parts[0], parts[1], parts[2]));
        }else if (parts.length == 2) {
            app.changeLocale(new Locale(parts[0], parts[1]));
        } else {
            app.changeLocale(new Locale(langCode));
        }
    }
}
