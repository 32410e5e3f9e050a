/*
 * Stands in for the Android side of a test run. The constructor builds the real service once and
 * hands its binder to every bindService for that component. runUntil then drives the main looper
 * and calls onInit once on each new TextToSpeech. hear feeds a phrase to the current recognizer,
 * waits for a fresh one to listen, and reads the answer from the engine that was current before.
 * listening is the shared test, used by every caller, for whether a recognizer is live.
 */
package com.telverel.apps.qichatplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Android's part of a run that Robolectric does not play by itself: it builds the real
 * QiChatPlayerService for bindService, acts as the speech engine that calls each new
 * TextToSpeech's onInit, and hears phrases as the recognizer's results.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built once per host. Every bind in one test reaches this same service instance, so state the
     * service keeps outlives an unbind and a rebind.
     */
    final ServiceController<QiChatPlayerService> controller = Robolectric.buildService(QiChatPlayerService.class);
    /** The status that the speech engine gives the next TextToSpeech's onInit. */
    int engineStatus = TextToSpeech.SUCCESS;
    /**
     * The last engine whose onInit has been called, so each engine is started exactly once; null
     * until the first engine appears.
     */
    private TextToSpeech started = null;

    AndroidHost() {
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, QiChatPlayerService.class),
                controller.create().get().onBind(null));
        // Android calls onServiceDisconnected only when the service is lost, never on unbind.
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Idles the main looper, and starts each new speech engine, until done holds or five seconds
     * pass; the service compiles topics on a worker thread.
     */
    void runUntil(BooleanSupplier done) {
        // On timeout the loop just returns without failing, so callers must check afterwards, as
        // hear and the example do.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // A new engine is started before done is tested. The next pass idles again, so the
            // work that onInit posts runs before done is judged.
            if (last != null && last != started) {
                started = last;
                shadowOf(last).getOnInitListener().onInit(engineStatus);
            } else if (done.getAsBoolean()) {
                return;
            } else {
                try {
                    // A pass with nothing to do sleeps briefly so the worker thread can make
                    // progress, then idles the looper again.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The recognizer that is listening now, or null. */
    static SpeechRecognizer listening() {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Counts as listening only if the latest recognizer exists, is not destroyed and has been
        // given an intent to listen; a recognizer that was created but not started is null here.
        return recognizer == null || shadowOf(recognizer).isDestroyed()
                || shadowOf(recognizer).getLastRecognizerIntent() == null ? null : recognizer;
    }

    /**
     * Hears a phrase through the listening recognizer and runs until a new recognizer listens,
     * as it must: what the service said in answer, or null.
     */
    String hear(String phrase) {
        SpeechRecognizer recognizer = listening();
        // Taken before the results arrive, because runUntil below may start a newer engine and the
        // answer must be read from this one.
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(recognizer).triggerOnResults(results);
        // Waits for a recognizer other than the one that heard the phrase, since the same one
        // coming back still belongs to the old turn.
        runUntil(() -> listening() != null && listening() != recognizer);
        if (listening() == null || listening() == recognizer) {
            throw new AssertionError("not listening again after \"" + phrase + "\"");
        }
        // Null when this engine spoke nothing after the phrase, as for a phrase that no rule
        // matches.
        return shadowOf(speaker).getLastSpokenText();
    }

    /** A listener that keeps each callback: "connected", "loaded" or the error code. */
    static final class Callbacks implements QiChatPlayerListener {
        /**
         * Entries in arrival order: strings for the two events and Integer codes for errors, so
         * tests compare it against lists that mix both.
         */
        final List<Object> seen = new ArrayList<>();

        @Override
        public void onQiChatPlayerServiceConnected() {
            seen.add("connected");
        }

        @Override
        public void onLoadCompleted() {
            seen.add("loaded");
        }

        @Override
        public void onError(int error) {
            seen.add(error);
        }
    }
}
