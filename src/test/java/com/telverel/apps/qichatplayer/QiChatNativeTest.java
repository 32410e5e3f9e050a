/*
 * Calls the static compile and answer members of QiChatPlayerService directly, with no binding.
 * initialScript compiles a topic from the raw resources and returns 0 on success or 1 on failure.
 * getTopic, getLanguage and getTalkString then read the compiled state. That state is static and
 * outlives each test, so tearDown calls finish after every one.
 */
package com.telverel.apps.qichatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native library qichat, through the members that QiChatPlayerService declares. */
@RunWith(RobolectricTestRunner.class)
public class QiChatNativeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the compiled topic so that one test's rules cannot answer in the next.
        QiChatPlayerService.finish();
    }

    @Test
    public void compilesTopicAndAnswersEachPatternElement() {
        assertEquals(0, QiChatPlayerService.initialScript(app, "greeting"));
        assertEquals("greeting", QiChatPlayerService.getTopic());
        assertEquals("en", QiChatPlayerService.getLanguage());
        assertEquals("Hello, nice to meet you.", QiChatPlayerService.getTalkString("Hello!"));
        // Case and punctuation do not stop a match: "good morning, Robot" and "How are you today?"
        // answer like their plain forms.
        assertEquals("Hi there!", QiChatPlayerService.getTalkString("good morning, Robot"));
        assertEquals("I am fine, thank you.", QiChatPlayerService.getTalkString("how are you"));
        assertEquals("I am fine, thank you.", QiChatPlayerService.getTalkString("How are you today?"));
        assertEquals("What a nice name.", QiChatPlayerService.getTalkString("my name is Ada Lovelace"));
        assertEquals("Fruit is good for you.", QiChatPlayerService.getTalkString("I like passion fruit"));
        // Null means no rule matched: neither "hello robot" nor "pears" fits any pattern of this
        // topic.
        assertNull(QiChatPlayerService.getTalkString("hello robot"));
        assertNull(QiChatPlayerService.getTalkString("I like pears"));
    }

    @Test
    public void syntaxErrorAndFinishLeaveNothingCompiled() {
        assertEquals(0, QiChatPlayerService.initialScript(app, "greeting"));
        // A failed compile returns 1 and also drops the good topic compiled just before, as the
        // nulls below show.
        assertEquals(1, QiChatPlayerService.initialScript(app, "broken"));
        assertNull(QiChatPlayerService.getTopic());
        assertNull(QiChatPlayerService.getTalkString("hello"));
        // A name with no resource behind it fails the same way, with 1.
        assertEquals(1, QiChatPlayerService.initialScript(app, "unknown"));

        // Compiles a good topic again so that finish is seen clearing a live state, including the
        // language.
        assertEquals(0, QiChatPlayerService.initialScript(app, "greeting"));
        QiChatPlayerService.finish();
        assertNull(QiChatPlayerService.getTopic());
        assertNull(QiChatPlayerService.getLanguage());
        assertNull(QiChatPlayerService.getTalkString("hello"));
    }
}
