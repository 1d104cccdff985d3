/*
 * Keeps one process-wide TextToSpeech engine in static fields and offers static helpers to
 * configure it and speak words. An instance only registers for application events, so each return
 * to the foreground calls initTextToSpeech, which rebuilds the engine at most once per 30 minutes.
 * The engine's init callback records the default language, then hands off to applyLanguageAsync.
 * That method picks a locale on a pool thread, registers two bundled recordings and resets the
 * rate before flagging initialization done. Status lives in voiceDataAvailability,
 * isTTSInitSuccessful and isIntializationDone, which destroyInstance clears before
 * initiateInstance creates a new instance.
 */
package com.TelbeRa.common.tts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.TelbeRa.app.SessionTracker;
import com.TelbeRa.common.CAApplication;
import com.telbera.test.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CATTSUtility implements SessionTracker.ApplicationEventListener {
    /**
     * Own status codes, negative and distinct from TextToSpeech's LANG_ results (-2 to 2), so
     * voiceDataAvailability can hold either kind.
     */
    public static final int NO_TTS_ENGINE = -5;
    public static final int NO_VOICE_DATA = -6;
    public static final int TTS_ENGINE_DISABLED = -7;
    public static String defaultEngine;
    public static String defaultLanguage;
    public static String mLearningLanguage;
    /**
     * Package names are probed in this order when no engine is reported, and the first one found
     * installed but disabled wins.
     */
    public static String[] possibleEngines = new String[]{"com.google.android.tts", "com.samsung.SMT", "com.svox.pico",
            "lg.speech.tts", "lg.speech.tts.sfplus"};
    /**
     * Time of the last engine creation, which initTextToSpeech uses to skip rebuilds within 30
     * minutes.
     */
    public static long lastInitTimeMillis;
    public static Context appContext;
    // Result code of voice data
    public static int voiceDataAvailability = NO_TTS_ENGINE;
    /**
     * Kept so that a listener set before the engine exists, or before it is rebuilt, is attached
     * again in onInit.
     */
    public static UtteranceProgressListener utteranceProgressListener;
    public static CATTSUtility mInstance;
    /**
     * Set true once setup ends either way: in onPostExecute after a successful init, or directly
     * in onInit on failure.
     */
    public static boolean isIntializationDone;
    public static boolean isTTSInitSuccessful;
    public static TextToSpeech mLearningTTS;

    /**
     * Each instance registers itself for application events, while all instances share the same
     * static engine and status.
     */
    public CATTSUtility(Context context) {
        appContext = context.getApplicationContext();
        SessionTracker sessionTracker = SessionTracker.getSessionTracker(appContext);
        sessionTracker.addApplicationEventListener(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void applyLanguage(Locale locale, Context context) {
        applyLanguageAsync(locale, context);
    }

    public static UtteranceProgressListener getUtteranceProgressListener() {
        return utteranceProgressListener;
    }

    public static void recheckVoiceData() {
        detectVoiceDataAvailability();
    }

    /**
     * Stops speech before shutdown. The stored listener and lastInitTimeMillis are kept, but
     * because mLearningTTS becomes null the next initTextToSpeech rebuilds regardless of the
     * 30-minute window.
     */
    public static void destroyInstance() {
        if (null != mLearningTTS) {
            mLearningTTS.stop();
            mLearningTTS.shutdown();
            mLearningTTS = null;
        }

        defaultEngine = null;
        defaultLanguage = null;
        mLearningLanguage = null;
        isIntializationDone = false;
        isTTSInitSuccessful = false;
        voiceDataAvailability = NO_TTS_ENGINE;
    }

    public static void reloadLiveSpeech() {
        addLiveSpeech();
    }

    /**
     * With no engines reported, the result is NO_TTS_ENGINE unless a known package is installed
     * but disabled. That case yields TTS_ENGINE_DISABLED and records the package in defaultEngine.
     * With engines present, the result is NO_VOICE_DATA.
     */
    public static void detectVoiceDataAvailability() {
        TextToSpeech tts = new TextToSpeech(CAApplication.getApplication(), null);
        List<TextToSpeech.EngineInfo> enginesInfo = tts.getEngines();

        if (null == enginesInfo || enginesInfo.size() <= 0) {
            voiceDataAvailability = NO_TTS_ENGINE;
            // check whether one of the known engines is installed but disabled in the settings
            for (int i = 0; i < possibleEngines.length; i++) {
                try {
                    String engine = possibleEngines[i];
                    ApplicationInfo applicationInfo = CAApplication.getApplication().getPackageManager()
                            .getApplicationInfo(engine, 0);
                    if (!applicationInfo.enabled) {
                        defaultEngine = engine;
                        voiceDataAvailability = TTS_ENGINE_DISABLED;
                        break;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // this engine is not installed
                }
            }
        } else {
            voiceDataAvailability = NO_VOICE_DATA;
        }
    }

    /**
     * Rebuilds the engine unless one exists and was created less than 1000*60*30 = 1,800,000 ms
     * ago. For example, an engine created 20 minutes earlier makes the call return at once, while
     * one created 31 minutes earlier is replaced.
     */
    public static void initTextToSpeech(final Context context) {

        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = calendar.getTimeInMillis();
        if (null != mLearningTTS && (currentTimeMillis - lastInitTimeMillis) < (1000 * 60 * 30)) return;

        // The engine being replaced is shut down, so its service binding is released.
        if (null != mLearningTTS) mLearningTTS.shutdown();
        // The timestamp is stored before the callback runs, and the new engine object exists even
        // if init fails, so a failed init also blocks rebuilds for the window.
        lastInitTimeMillis = currentTimeMillis;
        mLearningTTS = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On success, isIntializationDone stays false until applyLanguageAsync finishes.
                if (status == TextToSpeech.SUCCESS) {
                    isTTSInitSuccessful = true;
                    try {
                        // getDefaultLanguage exists from API 18; older releases fall back to the
                        // engine's current language. Any error leaves defaultLanguage unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if (null != mLearningTTS.getDefaultLanguage()) {
                                defaultLanguage = mLearningTTS.getDefaultLanguage().getDisplayName();
                            }
                        } else {
                            if (null != mLearningTTS.getLanguage()) {
                                defaultLanguage = mLearningTTS.getLanguage().getDisplayName();
                            }
                        }
                    } catch (Throwable t) {
                    }
                    // English for India is requested here, but applyLanguageAsync decides which
                    // locale is actually set.
                    Locale locale = new Locale("en", "IN");
                    applyLanguage(locale, getAppContext());
                    if (null != getUtteranceProgressListener()) {
                        try {
                            mLearningTTS.setOnUtteranceProgressListener(getUtteranceProgressListener());
                        } catch (Throwable t) {
                        }
                    }
                } else {
                    // On failure the voice-data status is rechecked and initialization is marked
                    // done at once, with no async step.
                    isTTSInitSuccessful = false;
                    recheckVoiceData();
                    isIntializationDone = true;
                }
            }
        });

    }

    public static void speakNativeLanguageWord(String word) {
    }

    public static String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Returns null when no engine exists, because the resulting NullPointerException is caught.
     */
    public static String getEngine() {
        try {
            return mLearningTTS.getDefaultEngine();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getLanguage() {
        if (null != mLearningTTS && null != mLearningTTS.getLanguage()) {
            return mLearningTTS.getLanguage().getDisplayName();
        }
        return null;
    }

    /**
     * Runs on the thread pool, so the availability query and setLanguage stay off the calling
     * thread. The query result overwrites voiceDataAvailability. Any throwable is swallowed, so
     * onPostExecute still marks initialization done even when no engine exists.
     */
    public static void applyLanguageAsync(final Locale language, final Context context) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {

            @Override
            public Void doInBackground(Object... objects) {
                try {
                    Locale locale = (Locale) objects[0];
                    voiceDataAvailability = mLearningTTS.isLanguageAvailable(locale);
                    switch (voiceDataAvailability) {
                        // LANG_AVAILABLE means only the language matches, and in that case
                        // Locale.US is set rather than the requested locale.
                        case TextToSpeech.LANG_AVAILABLE:
                            mLearningTTS.setLanguage(Locale.US);
                            break;
                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                            mLearningTTS.setLanguage(locale);
                            break;
                        // Missing or unsupported data marks init unsuccessful. A default engine
                        // whose package name contains "samsung" is still switched to Locale.US.
                        case TextToSpeech.LANG_MISSING_DATA:
                        case TextToSpeech.LANG_NOT_SUPPORTED:
                            isTTSInitSuccessful = false;
                            if (mLearningTTS.getDefaultEngine().contains("samsung")) {
                                mLearningTTS.setLanguage(Locale.US);
                            }
                            break;
                        default:
                            break;
                    }
                    // The recordings and the speech rate are reapplied after every language
                    // choice.
                    reloadLiveSpeech();
                    resetSpeechRate();
                } catch (Throwable t) {
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                isIntializationDone = true;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, language, context);
    }

    /**
     * Maps the exact texts "live" and "lives" to bundled raw recordings, so speaking either word
     * plays the recording instead of synthesizing it.
     */
    public static void addLiveSpeech() {
        try {
            mLearningTTS.addSpeech("live", appContext.getPackageName(), R.raw.live);
            mLearningTTS.addSpeech("lives", appContext.getPackageName(), R.raw.lives);
        } catch (Throwable t) {
        }
    }

    /**
     * Tears down the previous engine and status before storing the language code and registering a
     * new instance. No engine is created here; that waits for the next initTextToSpeech.
     */
    public static CATTSUtility initiateInstance(String learningCode,
                                              String learningLangCode, Context context) {
        destroyInstance();
        mLearningLanguage = learningLangCode;
        mInstance = new CATTSUtility(context);
        return mInstance;
    }

    public static void removeOnUtteranceProgressListener() {
        utteranceProgressListener = null;
        try {
            mLearningTTS.setOnUtteranceProgressListener(null);
        } catch (Throwable t) {
        }
    }

    public static void resetPitch() {
        try {
            mLearningTTS.setPitch(1.0f);
        } catch (Throwable t) {
        }
    }

    public static void resetSpeechRate() {
        try {
            // 0.9 is slightly below the normal rate of 1.0.
            mLearningTTS.setSpeechRate(0.9f);
        } catch (Throwable t) {
        }
    }

    /**
     * The listener is stored even when no engine exists yet, and onInit attaches it after the next
     * rebuild.
     */
    public static void setOnUtteranceProgressListener(UtteranceProgressListener progressListener) {
        utteranceProgressListener = progressListener;
        try {
            mLearningTTS.setOnUtteranceProgressListener(progressListener);
        } catch (Throwable t) {
        }
    }

    /**
     * Failures, including a null engine, are ignored, as in the other setters.
     */
    public static void setPitch(float pitch) {
        try {
            mLearningTTS.setPitch(pitch);
        } catch (Throwable t) {
        }
    }

    public static void setSpeechRate(float rate) {
        try {
            mLearningTTS.setSpeechRate(rate);
        } catch (Throwable t) {
        }
    }

    /**
     * The word doubles as the utterance id, so progress callbacks receive the spoken word.
     * QUEUE_FLUSH drops anything still queued.
     */
    public static void speakLearningLanguageWord(String word) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, word);
            mLearningTTS.speak(word, TextToSpeech.QUEUE_FLUSH, params);
        } catch (Throwable t) {
        }
    }

    public static void stopSpeakingLearningLanguageWords() {
        try {
            if (null != mLearningTTS) {
                mLearningTTS.stop();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Each foreground event requests a rebuild, which initTextToSpeech limits to once per 30
     * minutes.
     */
    @Override
    public void onApplicationInForeground() {
        initTextToSpeech(appContext);
    }

    @Override
    public void onApplicationInBackground() {
    }
}
