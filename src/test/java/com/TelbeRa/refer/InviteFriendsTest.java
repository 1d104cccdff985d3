package com.TelbeRa.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telbera.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @Test
    public void shareLinksFallBackToTheStoreLinkWhenTheShortenerDoesNotAnswerAndGoToEachTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing leaves this machine: every connection goes through a "proxy" on a closed local port.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
        ProxySelector previous = ProxySelector.getDefault();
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
            for (int i = 0; i < 100 && screen.loadingLayout.getVisibility() != View.GONE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            }
        } finally {
            ProxySelector.setDefault(previous);
        }
        assertEquals("the links were not ready within 5 s", View.GONE, screen.loadingLayout.getVisibility());

        int[] buttons = {R.id.whatsapp, R.id.messenger, R.id.sms, R.id.email, R.id.twitter, R.id.facebook};
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
        Map<String, String> sent = new HashMap<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent share = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            sent.put(share.getPackage() == null ? share.getType() : share.getPackage(),
                    share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        }
        assertEquals(sent.keySet().toString(), 6, sent.size());
        String[][] targets = {{"com.whatsapp", "WhatsApp"}, {"com.facebook.orca", "Messenger"}, {"text/plain", "SMS"},
                {"message/rfc822", "Email"}, {"com.twitter.android", "Twitter"}, {"com.facebook.katana", "Facebook"}};
        for (String[] target : targets) {
            String link = String.format(app.getString(R.string.app_store_link), URLEncoder.encode(
                    "utm_campaign=App Referral&utm_source=" + target[1] + "&utm_medium=referral&utm_content=", "UTF-8"));
            assertTrue(target[0] + ": " + sent.get(target[0]), sent.get(target[0]).contains(link));
        }
    }
}
