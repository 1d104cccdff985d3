/*
 * Drives the InviteFriends screen end to end against a local ServerStandIn: it first fetches and
 * caches the user's own hello code, then opens the screen with every outbound connection sent to a
 * closed local port. It then checks the code shown, the share text sent to each of six targets,
 * and that a friend's code is accepted once. The server URL and the DEFAULT_EMAIL preference must
 * be set before any request, because both the cached code and the friend's code are compared with
 * what the server issues for those emails.
 */
package com.TelbeRa.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @Test
    public void pageShowsTheUsersCodeSharesItToEachTargetAndAcceptsAFriendsCodeOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerStandIn server = new ServerStandIn();
        // server.start() returns the URL the app must use, so this runs before any request is
        // made.
        CAServerInterface.setServerUrl(app, server.start());
        Preferences.put(app, "DEFAULT_EMAIL", "ann@example.com");
        // The friend's code belongs to an email other than the user's, and it is issued before the
        // screen opens so the server knows it when it is submitted.
        String friendsCode = server.helloCode("bob@example.com");
        // The launcher asks for the user's own code once; the answer is kept.
        CAUtility.getUserHelloCode(app);
        // The code arrives on another thread, so this polls up to 100 times at 50 ms, about 5 s,
        // and stops as soon as USER_HELLO_CODE is non-empty.
        for (int i = 0; i < 100 && Preferences.get(app, "USER_HELLO_CODE", "").isEmpty(); i++) {
            Thread.sleep(50);
        }
        String code = server.helloCode("ann@example.com");
        assertEquals(code, Preferences.get(app, "USER_HELLO_CODE", ""));

        // Nothing leaves this machine: every connection goes through a "proxy" on a closed local port.
        int closedPort;
        // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves a
        // port that nothing listens on, so every proxied connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
        ProxySelector previous = ProxySelector.getDefault();
        // The selector is installed as the process-wide default, so any code that consults
        // ProxySelector gets the refused port; connectFailed ignores the failures.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(nowhere);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        InviteFriends screen;
        try {
            screen = Robolectric.buildActivity(InviteFriends.class).setup().get();
            // Each round sleeps 50 ms of real time for background work and advances the main
            // looper by 600 ms; 100 rounds bound the real wait at about 5 s, which matches the
            // failure message below.
            for (int i = 0; i < 100 && screen.loadingLayout.getVisibility() != View.GONE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            }
        } finally {
            // Restoring the selector in finally keeps the refusing proxy from outliving this block
            // even if building the screen throws.
            ProxySelector.setDefault(previous);
        }
        assertEquals("the links were not ready within 5 s", View.GONE, screen.loadingLayout.getVisibility());
        assertEquals(code, screen.referralCodeText.getText().toString());

        int[] buttons = {R.id.whatsapp, R.id.messenger, R.id.sms, R.id.email, R.id.twitter, R.id.facebook};
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
        Map<String, String> sent = new HashMap<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // A chooser intent carries the real share intent in EXTRA_INTENT and is unwrapped; a
            // direct share intent is used as it is.
            Intent share = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            // App targets are keyed by package, and SMS and email, which have no package, by MIME
            // type; two intents with the same key would overwrite each other, so the size check of
            // six catches that.
            sent.put(share.getPackage() == null ? share.getType() : share.getPackage(),
                    share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        }
        assertEquals(sent.keySet().toString(), 6, sent.size());
        String[][] targets = {{"com.whatsapp", "WhatsApp"}, {"com.facebook.orca", "Messenger"}, {"text/plain", "SMS"},
                {"message/rfc822", "Email"}, {"com.twitter.android", "Twitter"}, {"com.facebook.katana", "Facebook"}};
        for (String[] target : targets) {
            // For WhatsApp, "utm_campaign=App
            // Referral&utm_source=WhatsApp&utm_medium=referral&utm_content=<code>" is URL-encoded
            // (space to +, & to %26, = to %3D) and formatted into app_store_link; the share text
            // only has to contain it.
            String link = String.format(app.getString(R.string.app_store_link), URLEncoder.encode(
                    "utm_campaign=App Referral&utm_source=" + target[1] + "&utm_medium=referral&utm_content=" + code, "UTF-8"));
            assertTrue(target[0] + ": " + sent.get(target[0]), sent.get(target[0]).contains(link));
        }

        // A friend's code is accepted once: the box then goes.
        assertEquals(View.VISIBLE, screen.helloCodeLayout.getVisibility());
        screen.helloCodeInput.setText(friendsCode);
        screen.findViewById(R.id.submitCode).performClick();
        // The submission completes off the main thread, so each round sleeps 50 ms and then runs
        // pending main-looper tasks, until the toast appears or about 5 s pass.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("Successfully submitted."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedToast("Successfully submitted."));
        assertEquals(View.GONE, screen.helloCodeLayout.getVisibility());
        // Besides hiding the box, an accepted code is kept as a true FRIEND_REFERRAL_CODE flag in
        // preferences.
        assertTrue(Preferences.get(app, "FRIEND_REFERRAL_CODE", false));
        server.stop();
    }
}
