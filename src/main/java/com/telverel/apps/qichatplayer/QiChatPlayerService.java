/*
 * Runs a spoken chat loop as an Android service: a topic script is compiled by the native qichat
 * library, speech recognition feeds each heard phrase to that topic, and the native answer is
 * spoken by text-to-speech. init compiles on a worker thread and hands the result code to handler,
 * which checks the topic name and language and then calls startTalk. startTalk rebuilds the
 * TextToSpeech and SpeechRecognizer, and ttsInitListener either reports success on a first load or
 * starts a recognition round on later rebuilds. Recognition results go through getTalkString to
 * say, and the end or failure of an utterance, a recognition error or an unanswered result each
 * run startTalk again, which keeps the loop going. Outcomes reach receivers as broadcasts with
 * action SERVICE_MESSAGE carrying either a ResultOfServiceInitializing or an ErrorOfService extra,
 * and in-process clients reach the service through MyServiceLocalBinder.
 */
package com.telverel.apps.qichatplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// ***************************************************
// Service For QiChatPlayer
// ***************************************************
public class QiChatPlayerService extends Service {

    // *******************************************************************
    // Constants And Variables
    // *******************************************************************
    // for debug (log output)
    private final String logTag = "QiChatPlayerService";
	
	// with MyServiceLocalBinder
    private final IBinder binder = new MyServiceLocalBinder(this);
    
    // for TTS
    TextToSpeech textToSpeech = null;
    /**
     * Gates say: set true only in onInit after setLanguage, and reset to false by startTalk and
     * stopTalk, so text requested while a new engine is still connecting is dropped with a warning
     * rather than queued.
     */
    boolean isTtsInitialized = false; // for initialize flag
    /**
     * False from init until the first successful onInit. While false, TTS failures go out under
     * ResultOfServiceInitializing and a successful onInit checks the locale and broadcasts success
     * without listening; once true, failures go out under ErrorOfService and a successful onInit
     * starts recognition instead.
     */
    boolean isLoadCompletedLeastAtOnce = false; // when finally one completed loading, this value will be true.
	// for locale
	Locale locale; // current locale
	
	// for STT
	SpeechRecognizer speechRecognizer = null;
	
	// for broadcasting from static methods
	private static Context appContext = null;
	
    // *******************************************************************
    // initializer
    // *******************************************************************
    static {
        // Load native library
        System.loadLibrary("qichat");
    }

    // *******************************************************************
    //  Native Methods
    // *******************************************************************
    // for setting native log
    private static native void changeLogSetting(boolean setting);

    // for analyze topic
    static native int initialScript(Context context, String topicName); // returns 1 on syntax error, 2 on file access error.

    // for getting from current compiled topic
    static native String getLanguage();
    /**
     * getTopic and getLanguage read from the topic compiled by the last initialScript; handler
     * treats a null from either as a syntax error.
     */
    static native String getTopic();

    // for translating talk string
    static native String getTalkString(String queryString); // return robot's answer.

    // for clean up current compiled topic
    static native void finish();

    // *******************************************************************
    // Service lifecycle methods
    // *******************************************************************
    @Override
    public void onCreate() {
        // *******************************************************************
        // Initialize this service
        // *******************************************************************

        // for debug log
        final String methodName = "onCreate";

        // debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");

        // for changing native log status
        changeLogSetting(QiChatPlayerCommon.logEnabled);

        // debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName, "Method end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // *******************************************************************
        // Called when startService
        // *******************************************************************

        // for debug log
        final String methodName = "onStartCommand";
        final String methodNameForDebug = "QiChatPlayerService."+methodName;

        // nop debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");

        // debug log
        LogForQiChatPlayer.logDebug(methodNameForDebug, "flags=" + Integer.toString(flags));
        LogForQiChatPlayer.logDebug(methodNameForDebug, "startId=" + Integer.toString(startId));
        LogForQiChatPlayer.logDebug(logTag+"."+methodName, "Method end");

        // START_STICKY asks the system to recreate the service after it is killed; this method
        // sets nothing up, so a recreated service has no compiled topic until init runs again.
        return START_STICKY;
    }

    /**
     * Order matters: the native topic is released first, then stopTalk stops speech and destroys
     * the recognizer, and only then is the engine shut down below, since stopTalk leaves the
     * TextToSpeech instance alive.
     */
    @Override
    public void onDestroy() {
        // *******************************************************************
        // Destroy this service. Clean up resource of this service.
        // *******************************************************************

        // for debug log
        final String methodName = "onDestroy";

        // debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName, "Method start");

        // for cleanup resource
        finish();
        // destroys the recognizer
        stopTalk();
        if(null != textToSpeech) {
            textToSpeech.stop();
            // Nulling the field makes a repeated cleanup skip the shutdown.
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        // debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName, "Method end");
    }

    /**
     * Every client gets the same MyServiceLocalBinder, through which it reaches this instance and
     * calls init, say and the other package-private methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        final String methodName = "onBind";

        // nop debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");

        return binder;
    }

    @Override
    public void onRebind(Intent intent){
        super.onRebind(intent);

        final String methodName = "onRebind";

        // nop debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");
    }

    @Override
    public boolean onUnbind(Intent intent){

        final String methodName = "onUnbind";

        // nop debug log
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");

        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    // *******************************************************************
    // for TTS
    // *******************************************************************
	final void say(String content){
		
		// Speaks content only once the current engine has finished onInit; otherwise the text is
		// dropped with a warning. QUEUE_FLUSH in the speak call discards anything playing or
		// queued, so a new answer always cuts off the previous one.
		final String methodName = "say";
		
		// start say
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"content=\"" + content + "\"");
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"String.valueOf(this.isTTSInitialized)="+String.valueOf(this.isTtsInitialized));

		if(this.isTtsInitialized) {
			
			LogForQiChatPlayer.logDebug(logTag+"."+methodName,"String.valueOf(textToSpeech.isSpeaking())="+String.valueOf(this.textToSpeech.isSpeaking()));

            // A speaking engine is only logged here; the flush in speak below is what actually
            // interrupts it.
            if(this.textToSpeech.isSpeaking()){
                LogForQiChatPlayer.logDebug(logTag+"."+methodName,"TTS is speaking, Speaking will stop.");
            }

			HashMap<String, String> params = new HashMap<String, String>();
			// The spoken text doubles as the utterance id, so utteranceListener logs the text
			// itself. With this form of speak the progress callbacks fire only when an id is set,
			// and onDone is what restarts listening after an answer.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,content);
			
			// speak
			this.textToSpeech.speak(content, TextToSpeech.QUEUE_FLUSH, params);

		}else{
			
			// debug output
            LogForQiChatPlayer.logWarning(logTag+"."+methodName,"TextToSpeech is not initialized yet");
			
		}

		// finish say
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");
	}
	
	/**
	 * Context given to init and passed to initialScript on the worker thread.
	 */
	Context context;
	/**
	 * Name given to init; handler requires the compiled topic's name to equal it exactly.
	 */
	String topicFileName;
	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that constructs
	 * the service. It receives the initialScript result from init's worker thread and the
	 * startTalk restarts posted by utteranceListener, so engine rebuilds happen on this one
	 * thread.
	 */
	final Handler handler = new Handler(){

		// debug tag
		private final String handlerTag="Handler";
		
		// Turns the initialScript code into a decision: 2 and 1 stop here, and any other value,
		// for example 0, goes on to check topic and language before startTalk. Each failure after
		// code 2 broadcasts an error and calls finish so the rejected topic is not left loaded.
		@Override
		public void handleMessage(Message msg){
			
			// for debug
			final String methodName = "handleMessage";
			
			// start handleMessage
	        LogForQiChatPlayer.logDebug(this.handlerTag+"."+methodName,"Method start");
						
			// parse result
			int resultOfParse = (Integer)msg.obj;

            LogForQiChatPlayer.logDebug(this.handlerTag+"."+methodName,"resultOfParse="+String.valueOf(resultOfParse));

			if(resultOfParse==2){
				
				// readTopicFile has already broadcast the error
				
				// debug log
                LogForQiChatPlayer.logWarning(this.handlerTag+"."+methodName,"File access error. See detail of broadcast intent (readTopicFile method throws).");
                // Unlike the other failures, this branch neither broadcasts nor calls finish.
                return;
				
			}else if(resultOfParse==1){
				
				// debug log
                LogForQiChatPlayer.logWarning(this.handlerTag+"."+methodName,"Syntax error");

                // notice to MainView
                Intent sendIntent = new Intent();
                // Receivers tell outcomes apart by the SERVICE_MESSAGE action plus this extra key;
                // the value is one of the QiChatPlayer error codes, while success is the plain
                // value 1 sent from onInit.
                sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_PARSE_SYNTAX); // result of analyze QiChat topic
                sendIntent.setAction("SERVICE_MESSAGE");
                QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                // Releases the compiled topic so the script that failed to parse stays unusable.
                finish();
                return;
				
			}else{
				
				// for verify semantics format
				String topic=QiChatPlayerService.getTopic();
				
				// set warning and return properties
				if(topic==null){

                    // debug log
                    LogForQiChatPlayer.logWarning(this.handlerTag+"."+methodName,"Syntax error");

                    // notice to MainView
                    Intent sendIntent = new Intent();
                    // A code other than 1 or 2 can still leave no topic, which is reported the
                    // same way as a syntax error.
                    sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_PARSE_SYNTAX); // result of analyze QiChat topic
                    sendIntent.setAction("SERVICE_MESSAGE");
                    QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                    finish();
                    return;

				}else{

                    // debug log
                    LogForQiChatPlayer.logDebug(this.handlerTag+"."+methodName,"topic=\"" + topic + "\"");

                    // for initialize Locale
                    String language=QiChatPlayerService.getLanguage();

                    // for verify semantics format
                    if(language==null){

                        // debug log
                        LogForQiChatPlayer.logWarning(this.handlerTag+"."+methodName,"Syntax error");

                        // notice to MainView
                        Intent sendIntent = new Intent();
                        // A missing language is also a syntax error: without it no Locale can be
                        // built for the engine.
                        sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_PARSE_SYNTAX); // result of analyze QiChat topic
                        sendIntent.setAction("SERVICE_MESSAGE");
                        QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                        finish();
                        return;

					}else{

                        // debug log
                        LogForQiChatPlayer.logDebug(this.handlerTag + "." + methodName, "language=\"" + language + "\"");

                        // for topic duplicate verify
                        LogForQiChatPlayer.logDebug(this.handlerTag + "." + methodName, "topicOfTopicFileName=\"" + topicFileName + "\"");
                        LogForQiChatPlayer.logDebug(this.handlerTag + "." + methodName, "topicOfTopicFile    =\"" + topic + "\"");

                        // The topic name declared in the file must equal the name given to init,
                        // compared case-sensitively: if init got "greeting" and getTopic returns
                        // "Greeting", the load fails with ERROR_INVALID_FILE_NAMING_CONVENTION.
                        if(!topicFileName.equals(topic)){

                            // debug log
                            LogForQiChatPlayer.logWarning(this.handlerTag + "." + methodName, "Invalid FileName");

                            // notice to MainView
                            Intent sendIntent = new Intent();
                            sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_INVALID_FILE_NAMING_CONVENTION); // result of analyze QiChat topic
                            sendIntent.setAction("SERVICE_MESSAGE");
                            QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                            finish();
                            return;

                        } else {

                            // new Locale takes the string as the language code, so a value such as
                            // "en" gives English; onInit checks it against the engine and may
                            // replace it with Locale.ENGLISH.
                            locale = new Locale(language); // set locale to an instance

                            // for STT
                            startTalk();

                        }

					}

				}
				
			}
			
			// finish handleMessage
	        LogForQiChatPlayer.logDebug(this.handlerTag+"."+methodName,"Method end");
			
		}
	};
	
	/**
	 * Rebuilds both engines from scratch on every round instead of reusing them. Nothing listens
	 * until the new engine's onInit runs, which sets the language and then either broadcasts
	 * first-load success or calls startListening, so each restart passes through a full engine
	 * initialization.
	 */
	void startTalk(){
		
		// for debug
		final String methodName = "startTalk";
		
        LogForQiChatPlayer.logDebug(logTag + "." + methodName, "Method start");
						
		// for STT
		if(this.speechRecognizer!=null){
			
			// The previous round's recognizer is stopped before the new engine starts connecting.
			this.speechRecognizer.destroy();
			this.speechRecognizer=null;
			
		}
		
		// for TTS
		this.isTtsInitialized=false;// this value is changed on tts initialize listener

		// The previous engine connection is released before a new one is made.
		if(this.textToSpeech!=null){
			this.textToSpeech.shutdown();
		}

		// init TTS
		textToSpeech = new TextToSpeech(this.getApplicationContext(), this.ttsInitListener);

		// init STT
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.getApplicationContext());
		// The recognizer is only created and wired here; startListening is called later from
		// onInit, once the language is set and say is enabled.
		speechRecognizer.setRecognitionListener(this.recognitionListener);

		// finish startTalk
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");
	}

	/**
	 * Halts the conversation loop without touching the compiled topic: speech in progress is
	 * stopped, the recognizer is destroyed and say is disabled. init calls it before recompiling,
	 * and onDestroy before shutting the engine down.
	 */
	void stopTalk(){
		
		// for debug
		final String methodName = "stopTalk";
		
		// start stopTalk
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");

		// release STT/TTS
        if(textToSpeech!=null && textToSpeech.isSpeaking()){
          	
          	// Only speech in progress is stopped here. The TextToSpeech instance stays alive and
          	// is shut down by the next startTalk or in onDestroy.
          	textToSpeech.stop();
        }

		if(speechRecognizer != null) {
	
			speechRecognizer.destroy();
			speechRecognizer=null;
						
		}

		// Cleared even though the engine stays alive, so say ignores requests until a later onInit
		// sets it again.
		this.isTtsInitialized=false;
		
		// finish stopTalk
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");		
	}

    /**
     * Pushes the current QiChatPlayerCommon.logEnabled value into native code; onCreate does this
     * only once, so a later change to the flag reaches native code only through this method.
     */
    void changeNativeLogSetting(){
        // *******************************************************************
        // For changing log setting(enable/disable)
        // *******************************************************************

        // for debug log
        final String methodName = "changeNativeLogSetting";

        // start method
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");

        // for set native log status
        changeLogSetting(QiChatPlayerCommon.logEnabled);

        // finish method
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");
    }

	// start parse
	void init(Context context, final String topicFile){
		
		// for debug
		final String methodName = "init";
		
		// start parse
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method start");
				
		// Stored for the worker thread, which reads this.context rather than the parameter.
		this.context=context;
		this.topicFileName=topicFile;
		// Sets the static context through which readTopicFile broadcasts its errors; before the
		// first init it is null.
		QiChatPlayerService.appContext=this.getBaseContext();

		// The old round is stopped first, so its recognizer is gone before the topic is replaced.
		this.stopTalk();
		// Reset so this load counts as a first load: its TTS outcome goes out as
		// ResultOfServiceInitializing and success is broadcast instead of starting to listen.
		isLoadCompletedLeastAtOnce = false;
		
		// Compilation runs off the calling thread; its result comes back through handler, so all
		// follow-up work happens on the handler's thread.
		Thread t = new Thread(new Runnable(){

			public void run(){
				
	            // Drops any previously compiled topic before compiling the new one.
	            QiChatPlayerService.finish();

				Message msg=new Message();
				// The int result is autoboxed into msg.obj; handleMessage unboxes it with an
				// Integer cast.
				msg.obj=QiChatPlayerService.initialScript(QiChatPlayerService.this.context,topicFile);
				handler.sendMessage(msg);
				
			}
		});
		
		t.start();
		
		// finish parse
        LogForQiChatPlayer.logDebug(logTag+"."+methodName,"Method end");
	}

    // *******************************************************************
    // for TTS listener
    // *******************************************************************
    TextToSpeech.OnInitListener ttsInitListener=new TextToSpeech.OnInitListener() {

        // debug tag
        final private String listenerTag="onTTSInitializedListener";

        // Runs each time a TextToSpeech made by startTalk finishes connecting. ERROR reports and
        // unloads the topic; SUCCESS applies the locale, enables say, attaches utteranceListener
        // and then, by isLoadCompletedLeastAtOnce, either broadcasts success once or starts a
        // recognition round. Any other status passes through the switch with no action.
        @Override
        public void onInit(int status) {

            // for debug
            final String methodName = "onInit";

            // start onInit (tts)
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Integer.toString(status)=" + Integer.toString(status));

            // change flag
            switch (status) {
                case TextToSpeech.ERROR: {

                    // debug log
                    LogForQiChatPlayer.logWarning(this.listenerTag + "." + methodName, "Which means \"TextToSpeech.ERROR\"");
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"isLoadCompletedLeastAtOnce="+String.valueOf(QiChatPlayerService.this.isLoadCompletedLeastAtOnce));

                    // notice to MainView
                    Intent sendIntent = new Intent();
                    // The key tells receivers whether this is an initial-load failure or a failure
                    // while an already loaded topic was running.
                    if( ! isLoadCompletedLeastAtOnce ){
                        sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_INITIALIZE_TTS);
                    }else{
                        sendIntent.putExtra("ErrorOfService", QiChatPlayer.ERROR_CANNOT_REINITIALIZE_TTS);
                    }
                    sendIntent.setAction("SERVICE_MESSAGE");
                    QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                    // Unloads the compiled topic; the recognizer that startTalk created stays idle
                    // because this return skips startListening.
                    finish();

                    return;
                }
                case TextToSpeech.SUCCESS:

                    // debug log
                    LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Which means \"TextToSpeech.SUCCESS\"");
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"isLoadCompletedLeastAtOnce="+String.valueOf(QiChatPlayerService.this.isLoadCompletedLeastAtOnce));

                    // *******************************************************************
                    // change locale
                    // *******************************************************************
                    if( ! isLoadCompletedLeastAtOnce ) {

                        LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Trying to set Locale");
                        LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Integer.toString(TextToSpeech.LANG_AVAILABLE)=" + Integer.toString(TextToSpeech.LANG_AVAILABLE));
                        LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Integer.toString(textToSpeech.isLanguageAvailable(locale))=" + Integer.toString(textToSpeech.isLanguageAvailable(locale)));

                        // isLanguageAvailable returns a negative value, LANG_MISSING_DATA or
                        // LANG_NOT_SUPPORTED, when the engine cannot speak the locale. The check
                        // runs only on the first onInit of a load, so later rebuilds keep the
                        // locale chosen then, including the English fallback.
                        if (textToSpeech.isLanguageAvailable(locale) < 0) {

                            LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Locale is unavailable in this terminal, Trying to set Locale to ENGLISH.");

                            // need substitute available method
                            QiChatPlayerService.this.locale = Locale.ENGLISH;

                            // debug out
                            LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Integer.toString(textToSpeech.isLanguageAvailable(locale))=" + Integer.toString(QiChatPlayerService.this.textToSpeech.isLanguageAvailable(locale)));

                            // If English is also unsupported the load fails with
                            // ERROR_INVALID_LOCALE and the topic is unloaded.
                            if (textToSpeech.isLanguageAvailable(locale) < 0) {

                                LogForQiChatPlayer.logWarning(this.listenerTag + "." + methodName, "Locale within ENGLISH is unavailable in this terminal. Can't speak.");

                                Intent sendIntent = new Intent();
                                sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_INVALID_LOCALE);
                                sendIntent.setAction("SERVICE_MESSAGE");
                                QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                                finish();
                                return;
                            }
                        }

                        LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Locale available.");

                    }else{

                        // Later rebuilds within the same load reuse the locale validated on its
                        // first onInit.
                        LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Available locale is already selected");

                    }

                    // *******************************************************************
                    // actual change to locale
                    // *******************************************************************
					QiChatPlayerService.this.textToSpeech.setLanguage(locale);

					// now ready to speak
					QiChatPlayerService.this.isTtsInitialized=true; 

                    // *******************************************************************
                    // for task events until speech end
                    // *******************************************************************
					int resultOfSetOnUtteranceProgressListener
                            = QiChatPlayerService.this.textToSpeech.setOnUtteranceProgressListener(QiChatPlayerService.this.utteranceListener);

					// verify listener status
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"resultOfSetOnUtteranceProgressListener="+String.valueOf(resultOfSetOnUtteranceProgressListener));

                    // A failure here is treated as a load failure: without the listener onDone
                    // never fires, and the loop could not restart after speaking.
                    if(resultOfSetOnUtteranceProgressListener==TextToSpeech.ERROR){

                        // debug logs
                        LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Which means \"TextToSpeech.ERROR\"");

                        // notice to MainView
                        Intent sendIntent = new Intent();
                        LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"isLoadCompletedLeastAtOnce="+String.valueOf(QiChatPlayerService.this.isLoadCompletedLeastAtOnce));

                        if( ! isLoadCompletedLeastAtOnce ) {
                            sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_SET_ONUTTERANCEPROGRESSLISTENER); // result of analyze QiChat topic
                        }else{
                            sendIntent.putExtra("ErrorOfService", QiChatPlayer.ERROR_CANNOT_RESET_ONUTTERANCEPROGRESSLISTENER);
                        }
                        sendIntent.setAction("SERVICE_MESSAGE");
                        QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                        finish();
                        return;

                    }

                    // *******************************************************************
                    // for result of changing locale
                    // *******************************************************************
					LogForQiChatPlayer.logDebug(this.listenerTag + "." + methodName, "Which means \"TextToSpeech.SUCCESS\"");

                    // On the first load success is only announced and no listening starts yet; the
                    // flag flips so later onInit calls on rebuilt engines begin recognition
                    // instead.
                    if( ! isLoadCompletedLeastAtOnce ){

                        // flag on
                        isLoadCompletedLeastAtOnce = true;

                        // *******************************************************************
                        // return success message to MainView
                        // *******************************************************************
                        Intent sendIntent = new Intent();
                        // 1 is the success value of the ResultOfServiceInitializing extra.
                        sendIntent.putExtra("ResultOfServiceInitializing", 1); // result of analyze QiChat topic
                        sendIntent.setAction("SERVICE_MESSAGE");
                        QiChatPlayerService.this.getBaseContext().sendBroadcast(sendIntent);

                    }else{
                        // start listening
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        // FREE_FORM asks for ordinary dictation rather than search phrasing; the
                        // candidates come back to recognitionListener.onResults.
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

                        // Uses the recognizer that startTalk created together with this engine.
                        QiChatPlayerService.this.speechRecognizer.startListening(intent);
                    }

                    break;
            }

            // finish onInit (tts)
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");
        }
    };

    // *******************************************************************
    // for STT listener
    // *******************************************************************
    RecognitionListener recognitionListener=new RecognitionListener() {

        // Handles one recognition round; only onError and onResults act, each either answering or
        // calling startTalk so the loop keeps running, while the other callbacks only log.
        private final String listenerTag="RecognitionListener";

        public void onReadyForSpeech(Bundle params) {

            // for debug log
            final String methodName = "onReadyForSpeech";

            // nop debug log
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
        public void onBeginningOfSpeech() {

            // for debug log
            final String methodName = "onBeginningOfSpeech";

            // nop debug log
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
        public void onRmsChanged(float rmsdB) {
        }
        public void onBufferReceived(byte[] buffer) {

            // for debug log
            final String methodName = "onBufferReceived";

            // nop debug log
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");
        }
        public void onEndOfSpeech() {

            // for debug log
            final String methodName = "onEndOfSpeech";

            // nop debug log
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
        public void onError(int error) {

            // for debug log
            final String methodName = "onError";

            // start onError
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error=" + Integer.toString(error));

            // The switch only turns known codes into readable log lines; every code, listed or
            // not, ends in the startTalk call below.
            switch (error){

                case SpeechRecognizer.ERROR_AUDIO:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_AUDIO\"");
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_CLIENT\"");
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_INSUFFICIENT_PERMISSIONS\"");
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_NETWORK\"");
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_NETWORK_TIMEOUT\"");
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_NO_MATCH\"");
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_RECOGNIZER_BUSY\"");
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_SERVER\"");
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"error code means \"ERROR_SPEECH_TIMEOUT\"");
                    break;
            }

            // re try
            startTalk();

            // finish onError
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
        // Candidates are tried in the recognizer's order and the first one the topic answers is
        // spoken. With candidates "hello" and "yellow", if getTalkString("hello") returns null and
        // getTalkString("yellow") returns "hi", the robot says "hi". If none is answered, an empty
        // list included, startTalk begins a fresh round; if one is, the next round starts from
        // utteranceListener.onDone.
        public void onResults(Bundle results) {

            // for debug log
            final String methodName = "onResults";

            // start onResults
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");

            // receive questions
            ArrayList<String> questions = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Records whether any candidate got an answer; if none did, listening is restarted
            // below.
            boolean isCompleteOfTalk = false;

            // inspect
            for( String candidate : questions ){

                LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"candidate=\"" + candidate + "\"");

                // initialize return string
                String robotAnswer = QiChatPlayerService.getTalkString(candidate);

                // if available robotAnswer, stop inspect, else trying new input
                if(robotAnswer!=null){

                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Found RobotAnswer. RobotAnswer=\"" + robotAnswer + "\"");
                    isCompleteOfTalk = true;

                    // say to robot
                    say(robotAnswer);
                    break;
                }else{
                    LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"RobotAnswer is not available for that input.");
                }
            }

            if(!isCompleteOfTalk){
                startTalk();
            }

            // finish onResults
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
        public void onPartialResults(Bundle partialResults) {

            // for debug log
            final String methodName = "onPartialResults";

            // nop debug log
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
        public void onEvent(int eventType, Bundle params) {

            // for debug log
            final String methodName = "onEvent";

            // nop debug log
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }
    };

    /**
     * Attached in onInit. Its callbacks may arrive on a thread other than the handler's, so each
     * restart is posted to handler instead of rebuilding the engines inside the engine's own
     * callback.
     */
    UtteranceProgressListener utteranceListener=new UtteranceProgressListener(){

        private final String listenerTag="UtteranceProgressListener";

        @Override
        //TTS字句開始（字句名未使用）始まっても処理はない
        public void onStart(String utteranceId) {
            // for debug log
            final String methodName = "onStart";

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"utteranceId=\"" + utteranceId + "\"");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");
        }

        @Override
        // TTS字句終了　STT再開のためstartTalk発動
        public void onDone(String utteranceId) {

            // for debug log
            final String methodName = "onDone";

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"utteranceId=\"" + utteranceId + "\"");

            // Restarting only after the utterance has finished keeps a new listening round from
            // starting while the answer is still playing.
            handler.post(new Runnable() {

                public void run(){

                    startTalk();
                }
            });

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");

        }

        @Override
        // TTSエラー発生時には再開のためstartTalk発動
        public void onError(String utteranceId) {

            // for debug log
            final String methodName = "onError";

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"utteranceId=\"" + utteranceId + "\"");

            // A failed utterance restarts the round the same way, so a TTS error does not end the
            // conversation.
            handler.post(new Runnable() {

                public void run(){

                    startTalk();

                }
            });

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            // The base class would pass this on to onError(String), which restarts listening too,
            // so it is not called: this override logs the code and restarts listening once.

            // for debug log
            final String methodName = "onError";

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method start");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"utteranceId=\"" + utteranceId + "\"");
            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"errorCode=" + String.valueOf(errorCode));

            handler.post(new Runnable() {

                public void run(){

                    startTalk();

                }
            });

            LogForQiChatPlayer.logDebug(this.listenerTag+"."+methodName,"Method end");
        }

    };

    // *******************************************************************
    // File Process
    // *******************************************************************
    public static String readTopicFile( Context context ,String fileName ){

        // for debug log
        final String methodName = "readTopicFile";
        // Reads a raw resource named fileName into one string, or returns null after broadcasting
        // an error code. Errors go out through the static appContext, so init must have run first,
        // while the read itself uses only the context argument.
        final String methodNameForDebug = "QiChatPlayerService."+methodName;

        // start method
        LogForQiChatPlayer.logDebug(methodNameForDebug,"Method start");
        LogForQiChatPlayer.logDebug(methodNameForDebug,"fileName=\"" + fileName + "\"");

        // for read topic file at raw dir.
        int fileId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName() );

        // debug out
        LogForQiChatPlayer.logDebug(methodNameForDebug,"fileId="+Integer.toString(fileId));

        // return if file not found.
        if(fileId==0){

            // debug log
            LogForQiChatPlayer.logWarning(methodNameForDebug, "no such resource was found");

            // for finish service
            Intent sendIntent = new Intent();
            // getIdentifier returns 0 when no raw resource has that name, so a missing file is
            // reported as ERROR_FILE_NOT_EXIST before any stream is opened.
            sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_FILE_NOT_EXIST);
            sendIntent.setAction("SERVICE_MESSAGE");
            QiChatPlayerService.appContext.sendBroadcast(sendIntent);

            return null;
        }

        // for read content of QiChat topic file
        InputStream iStream = null;
        BufferedReader bReader = null;
        StringBuilder stringBuilder = null;
        try {

            iStream = context.getResources().openRawResource(fileId);
            // InputStreamReader without a charset decodes with the platform default charset.
            bReader = new BufferedReader(new InputStreamReader(iStream));
            String str;
            stringBuilder = new StringBuilder();
            while ((str = bReader.readLine()) != null) {

                // readLine strips line terminators, so each line is re-ended with "\n": lines "a"
                // and "b" become "a\nb\n", CRLF files come out with LF only, a missing final
                // newline is added, and an empty file gives an empty string.
                stringBuilder.append(str + "\n");

            }

        } catch (Resources.NotFoundException e) {

            // A resource that cannot be opened after the lookup is reported like a failed lookup,
            // as a missing file.
            e.printStackTrace();

            // for finish service
            Intent sendIntent = new Intent();
            sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_FILE_NOT_EXIST);
            sendIntent.setAction("SERVICE_MESSAGE");
            QiChatPlayerService.appContext.sendBroadcast(sendIntent);

            return null;
        } catch (IOException e) {

            // Read failures get their own code so receivers can tell them from a missing file.
            e.printStackTrace();

            // for finish service
            Intent sendIntent = new Intent();
            sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_OPEN_FILE);
            sendIntent.setAction("SERVICE_MESSAGE");
            QiChatPlayerService.appContext.sendBroadcast(sendIntent);

            return null;
        } finally {

            // Closing sits in finally so it runs on every exit path. A close failure returns null
            // from finally, which replaces any earlier result, so even a fully read file is then
            // discarded.
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();

                    // for finish service
                    Intent sendIntent = new Intent();
                    sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_CLOSE_INPUT_STREAM);
                    sendIntent.setAction("SERVICE_MESSAGE");
                    QiChatPlayerService.appContext.sendBroadcast(sendIntent);

                    return null;
                }
            }
            // Closed separately for the case where the BufferedReader was never built; when it
            // was, closing the reader has already closed this stream.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();

                    // for finish service
                    Intent sendIntent = new Intent();
                    sendIntent.putExtra("ResultOfServiceInitializing", QiChatPlayer.ERROR_CANNOT_CLOSE_INPUT_STREAM);
                    sendIntent.setAction("SERVICE_MESSAGE");
                    QiChatPlayerService.appContext.sendBroadcast(sendIntent);

                    return null;
                }
            }
        }

        // finish method
        LogForQiChatPlayer.logDebug(methodNameForDebug,"Method end");

        // stringBuilder is non-null here, since reaching this line means the try block completed.
        return stringBuilder.toString();
    }

    // *******************************************************************
    // service binder
    // *******************************************************************
    //A class extend Binder and it contains getService()
    class MyServiceLocalBinder extends Binder{

        /**
         * Holds the service instance so in-process clients get the object itself from getService.
         */
        final QiChatPlayerService service;

        MyServiceLocalBinder(QiChatPlayerService service){
            super();
            this.service = service;
        }

        QiChatPlayerService getService(){
            return this.service;
        }
    }
}
