/*
 * Runs one scripted conversation end to end and prints it. The listener chains the steps:
 * connecting loads the topic, and loading starts the talk, each from the callback of the step
 * before. The host drives the looper until a recognizer listens. Then each heard phrase goes
 * through hear, and the robot's answer is printed. The run ends with stopTalk, destroy, and
 * destroying the service.
 */
package com.telverel.apps.qichatplayer;

import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The example: an app that talks through QiChatPlayer, with Robolectric as Android. Run it with
 * mvn -B test -Dtest=QiChatPlayerExample -Dtopic=greeting -Dheard="hello|how are you"
 * (a topic in src/test/res/raw, and the phrases that the recognizer hears, split at "|").
 */
@RunWith(RobolectricTestRunner.class)
public class QiChatPlayerExample {

    @Test
    public void talk() {
        String topic = System.getProperty("topic", "greeting");
        String[] heard = System.getProperty("heard",
                "Hello!|Good morning, robot|How are you today?|My name is Ada|I like passion fruit|Goodbye").split("\\|");
        AndroidHost host = new AndroidHost();
        // Without English available, the load reports the invalid-locale error, as
        // QiChatPlayerTest shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);

        QiChatPlayer player = new QiChatPlayer(host.app);
        player.init(new QiChatPlayerListener() {
            @Override
            public void onQiChatPlayerServiceConnected() {
                System.out.println("connected; loading topic " + topic);
                // Loading starts only from this callback; called before the connection, it reports
                // that the connection is not ready.
                player.loadTopicFile(topic);
            }

            @Override
            public void onLoadCompleted() {
                System.out.println("loaded; talking");
                player.startTalk();
            }

            @Override
            public void onError(int error) {
                System.out.println("error " + error);
            }
        });
        // Errors are only printed, so any failed step shows up here as no recognizer listening.
        host.runUntil(() -> AndroidHost.listening() != null);
        assertNotNull("not listening: see the error above", AndroidHost.listening());

        for (String phrase : heard) {
            String said = host.hear(phrase);
            System.out.println("heard: " + phrase);
            System.out.println("robot: " + (said == null ? "(no rule matched)" : said));
        }
        player.stopTalk();
        player.destroy();
        // player.destroy only unbinds, so the service that the host built is destroyed here
        // separately.
        host.controller.destroy();
        System.out.println("stopped and destroyed");
    }
}
