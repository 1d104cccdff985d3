/*
 * Detects when the whole app, rather than one screen, goes to the background or returns.
 * Activities call onPause and onResume. A pause starts a one-second timer, and a resume within
 * that window cancels it, so moving between screens keeps the session. If the timer fires first,
 * enterBackground notifies listeners and resetSession clears the times, so the next onResume
 * starts a new session and notifies foreground listeners. All state lives in one lazily created
 * instance.
 */
package com.TelbeRa.app;

import android.content.Context;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class SessionTracker {
    public static SessionTracker instance;
    public Set<ApplicationEventListener> listeners = new HashSet<>();
    public long sessionStartTime = -1;
    public long backgroundStartTime = -1;
    public Context appContext;
    public boolean resumeCalled;
    public Timer pauseTimer;

    public SessionTracker(Context context) {
        // Stores the application context so the static instance does not keep the Activity passed
        // in alive.
        appContext = context.getApplicationContext();
    }

    public static SessionTracker getSessionTracker(Context context) {

        if (instance == null) {
            // This is not thread safe method; synchronized check can be added to get thread safety.
            instance = new SessionTracker(context);
        }
        return instance;
    }

    public void addApplicationEventListener(ApplicationEventListener l) {
        // Listeners are kept in a HashSet, so adding the same listener twice registers it once.
        listeners.add(l);
    }

    public void removeApplicationEventListener(ApplicationEventListener l) {
        listeners.remove(l);
    }

    public final void enterBackground() {
        // App is going background

        if (backgroundStartTime == -1) {
            backgroundStartTime = Calendar.getInstance()
                    .getTimeInMillis();

            resetSession();

            for (ApplicationEventListener l : listeners) {
                if (l != null)
                    l.onApplicationInBackground();
            }
        }
    }

    public final void resetSession() {
        // Clearing sessionStartTime makes the next onResume count as a new session.
        // backgroundStartTime is also set back to -1 here.
        sessionStartTime = -1;
        backgroundStartTime = -1;
        resumeCalled = false;
        if (pauseTimer != null)
            pauseTimer.cancel();
        pauseTimer = null;
    }

    /**
     * Is the session still on?
     *
     * @return True if still in same session.
     */
    public boolean isSessionOn() {
        return (sessionStartTime > 0 && backgroundStartTime == -1);
    }

    public synchronized void onPause() {
        // App is going background
        resumeCalled = false;
        pauseTimer = new Timer();
        pauseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If the resume didn't call in 1 second then start the pause sequence.
                synchronized (SessionTracker.this) {
                    if (!resumeCalled)
                        enterBackground();
                }
            }
        }, 1000);
    }

    public synchronized void onResume() {
        // App coming foreground

        if (sessionStartTime == -1) {
            // Only the first resume after a reset starts a session. For example, a pause followed
            // by a resume 300 ms later leaves the start time and the listeners untouched.
            sessionStartTime = Calendar.getInstance()
                    .getTimeInMillis();

            for (ApplicationEventListener l : listeners) {
                if (l != null)
                    l.onApplicationInForeground();
            }
        }
        // resumeCalled is set only when a pause timer is pending. It tells a task that is already
        // running that this pause was followed by a resume.
        if (pauseTimer != null) {
            // If resume comes in 1 seconds, don't treat it as app coming background
            resumeCalled = true;
            pauseTimer.cancel();
            pauseTimer = null;
        }
    }

    public interface ApplicationEventListener {
        public void onApplicationInForeground();

        public void onApplicationInBackground();
    }
}
