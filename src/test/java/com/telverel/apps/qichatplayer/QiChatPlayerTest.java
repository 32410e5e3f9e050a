/*
 * Tests one job of QiChatPlayer per method, calling it as an app would. Each test gets a fresh
 * host, listener and player, with English available to the speech engine. Errors and events come
 * back through callbacks.seen in order. The helpers build the usual sequence: connect waits for
 * "connected", load waits for one new entry, and talk also starts listening. tearDown turns
 * logging off and then releases both the player and the service.
 */
package com.telverel.apps.qichatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One test a job of QiChatPlayer, called as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class QiChatPlayerTest {
    private AndroidHost host;
    private AndroidHost.Callbacks callbacks;
    private QiChatPlayer player;

    @Before
    public void setUp() {
        host = new AndroidHost();
        callbacks = new AndroidHost.Callbacks();
        player = new QiChatPlayer(host.app);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    @After
    public void tearDown() {
        // Logging is switched off before destroy, so a test that turned it on does not leave it
        // on.
        player.changeLogSetting(false, false, false, false, false, false);
        player.destroy();
        host.controller.destroy();
    }

    private void connect() {
        player.init(callbacks);
        host.runUntil(() -> callbacks.seen.contains("connected"));
    }

    /** Loads a topic and runs until its outcome arrives: "loaded" or the error code. */
    private Object load(String topic) {
        // Waits for one entry after those already seen and returns it: "loaded" or an Integer
        // error code.
        int before = callbacks.seen.size();
        player.loadTopicFile(topic);
        host.runUntil(() -> callbacks.seen.size() > before);
        return callbacks.seen.get(callbacks.seen.size() - 1);
    }

    private void talk() {
        connect();
        load("greeting");
        player.startTalk();
        host.runUntil(() -> AndroidHost.listening() != null);
    }

    private boolean receiverRegistered() {
        return shadowOf(host.app).hasReceiverForIntent(new Intent("SERVICE_MESSAGE"));
    }

    @Test
    public void initBindsTheServiceOnce() {
        // With a null listener nothing is bound, as the empty list of connections shows.
        player.init(null);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        connect();
        assertEquals(Arrays.asList("connected"), callbacks.seen);
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertTrue(receiverRegistered());

        AndroidHost.Callbacks second = new AndroidHost.Callbacks();
        player.init(second);
        // The second init is refused, and the error goes only to the new listener.
        assertEquals(Arrays.asList(QiChatPlayer.ERROR_SERVICE_IS_ALREADY_CONNECTED), second.seen);
    }

    @Test
    public void loadTopicFileCompletesOrReportsWhy() {
        player.init(callbacks);
        // Before the connection, this load is refused at once as not ready. After it, a null name
        // breaks the naming rule, and a second load while the first still compiles reports not
        // finished.
        player.loadTopicFile("greeting");
        host.runUntil(() -> callbacks.seen.contains("connected"));
        player.loadTopicFile(null);
        player.loadTopicFile("greeting");
        player.loadTopicFile("greeting");
        assertEquals(Arrays.asList(QiChatPlayer.ERROR_SERVICE_CONNECTION_IS_NOT_READY, "connected",
                QiChatPlayer.ERROR_INVALID_FILE_NAMING_CONVENTION,
                QiChatPlayer.ERROR_CURRENT_LOADING_TASK_IS_NOT_FINISHED_YET), callbacks.seen);
        // The first load must finish before the loads below, or they too would get the
        // not-finished error.
        host.runUntil(() -> callbacks.seen.contains("loaded"));

        assertEquals(QiChatPlayer.ERROR_FILE_NOT_EXIST, load("nosuch"));
        assertEquals(QiChatPlayer.ERROR_CANNOT_PARSE_SYNTAX, load("broken"));
        // A name that fails the naming rule, as "greet" does, reports that rule and is not looked
        // up as a file.
        assertEquals(QiChatPlayer.ERROR_INVALID_FILE_NAMING_CONVENTION, load("greet"));
        // The next onInit gets ERROR, so the load reports that the engine could not start; the
        // status is then set back.
        host.engineStatus = TextToSpeech.ERROR;
        assertEquals(QiChatPlayer.ERROR_CANNOT_INITIALIZE_TTS, load("greeting"));
        host.engineStatus = TextToSpeech.SUCCESS;
        // Clears the English availability added in setUp, so the same load now fails its locale
        // check.
        ShadowTextToSpeech.reset();
        assertEquals(QiChatPlayer.ERROR_INVALID_LOCALE, load("greeting"));
    }

    @Test
    public void startTalkAnswersAndListensAgain() {
        connect();
        player.startTalk();
        // Index 1 because index 0 is "connected".
        assertEquals(QiChatPlayer.ERROR_LOAD_IS_NOT_COMPLETED, callbacks.seen.get(1));

        load("greeting");
        player.startTalk();
        host.runUntil(() -> AndroidHost.listening() != null);
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Hi there!", host.hear("Hey robot"));
        // The engine that answered is shut down after speaking, and the talk goes on with a new
        // engine.
        assertTrue(shadowOf(speaker).isShutdown());
        assertNull(host.hear("goodbye"));

        // a speech error that gives its code restarts the talk once
        player.service.utteranceListener.onError("Hi there!", TextToSpeech.ERROR_SYNTHESIS);
        // runOneTask runs just the posted restart, which makes a new engine. Idling after it must
        // make no further engine.
        shadowOf(Looper.getMainLooper()).runOneTask();
        TextToSpeech restarted = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(restarted, ShadowTextToSpeech.getLastTextToSpeechInstance());

        player.startTalk();
        assertEquals(QiChatPlayer.ERROR_TALK_IS_ALREADY_RUNNING, callbacks.seen.get(callbacks.seen.size() - 1));
    }

    @Test
    public void stopTalkStopsListening() {
        talk();
        SpeechRecognizer recognizer = AndroidHost.listening();
        player.stopTalk();
        // Runs the full five seconds so that all the work posted by stopTalk finishes before
        // checking.
        host.runUntil(() -> false);
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertNull(AndroidHost.listening());

        player.stopTalk();
        assertEquals(QiChatPlayer.ERROR_TALK_IS_ALREADY_STOPPED, callbacks.seen.get(callbacks.seen.size() - 1));
    }

    @Test
    public void changeLogSettingReachesJavaAndNativeLogs() {
        connect();
        // With these flags, a load writes both to the Java tag and to the native tag "qichat";
        // with all flags false, it writes to neither.
        player.changeLogSetting(true, false, false, false, true, true);
        load("greeting");
        assertFalse(ShadowLog.getLogsForTag("QiChatPlayer.loadTopic-").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("qichat").isEmpty());

        player.changeLogSetting(false, false, false, false, false, false);
        // Clears the log so that only the second load's entries are checked.
        ShadowLog.clear();
        load("greeting");
        assertTrue(ShadowLog.getLogsForTag("QiChatPlayer.loadTopic-").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("qichat").isEmpty());
    }

    @Test
    public void destroyUnbindsAndInitBindsAgain() {
        talk();
        SpeechRecognizer recognizer = AndroidHost.listening();
        player.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertFalse(receiverRegistered());

        connect();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        // Reports a lost service by calling onServiceDisconnected directly, because the host never
        // calls it on unbind.
        shadowOf(host.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(host.app, QiChatPlayerService.class));
        assertEquals(QiChatPlayer.ERROR_SERVICE_DISCONNECTED, callbacks.seen.get(callbacks.seen.size() - 1));
        // After the loss the player has unbound and unregistered its receiver on its own, without
        // destroy.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertFalse(receiverRegistered());

        // destroyed before the service has connected
        player.init(callbacks);
        // Destroying before the connection arrives still unbinds and leaves no receiver
        // registered.
        player.destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertFalse(receiverRegistered());
    }

    @Test
    public void speechEngineFailingWhileTalkingIsReported() {
        connect();
        load("greeting");
        host.engineStatus = TextToSpeech.ERROR;
        player.startTalk();
        // Waits for a third entry: the error that follows "connected" and "loaded" once the engine
        // fails to start.
        host.runUntil(() -> callbacks.seen.size() > 2);
        assertEquals(Arrays.asList("connected", "loaded", QiChatPlayer.ERROR_CANNOT_REINITIALIZE_TTS), callbacks.seen);
    }
}
