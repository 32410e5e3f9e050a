/*
 * Binds to QiChatPlayerService, listens for its SERVICE_MESSAGE broadcasts, and reports outcomes
 * to a QiChatPlayerListener as callbacks or negative error codes instead of exceptions. The
 * expected order is init, then waiting for onQiChatPlayerServiceConnected, then loadTopicFile,
 * then waiting for onLoadCompleted, after which startTalk and stopTalk may alternate, and destroy
 * ends the session. Three flags shared by the public methods and the receiver, loading,
 * loadCompleted and talking, decide which calls are accepted; the receiver clears loading when a
 * load result arrives. Calls made out of order are refused through onError rather than forwarded
 * to the service.
 */
package com.telverel.apps.qichatplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public class QiChatPlayer {
    /**
     * Every code is negative and distinct, and reaches the app only through onError. The receiver
     * compares values broadcast by the service against these same constants, so changing a value
     * changes which service results are recognized; a load result of 1 means success and 0 means
     * the key was absent.
     */
    public static final int ERROR_SERVICE_IS_ALREADY_CONNECTED = -1;
    public static final int ERROR_SERVICE_DISCONNECTED = -2;
    public static final int ERROR_SERVICE_CONNECTION_IS_NOT_READY = -3;
    public static final int ERROR_CURRENT_LOADING_TASK_IS_NOT_FINISHED_YET = -4;
    public static final int ERROR_LOAD_IS_NOT_COMPLETED = -5;
    public static final int ERROR_FILE_NOT_EXIST = -6;
    public static final int ERROR_CANNOT_OPEN_FILE = -7;
    public static final int ERROR_CANNOT_CLOSE_INPUT_STREAM = -8;
    public static final int ERROR_CANNOT_PARSE_SYNTAX = -9;
    public static final int ERROR_INVALID_FILE_NAMING_CONVENTION = -10;
    public static final int ERROR_CANNOT_INITIALIZE_TTS = -11;
    public static final int ERROR_CANNOT_REINITIALIZE_TTS = -12;
    public static final int ERROR_INVALID_LOCALE = -13;
    public static final int ERROR_CANNOT_SET_ONUTTERANCEPROGRESSLISTENER = -14;
    public static final int ERROR_CANNOT_RESET_ONUTTERANCEPROGRESSLISTENER = -15;
    public static final int ERROR_TALK_IS_ALREADY_RUNNING = -16;
    public static final int ERROR_TALK_IS_ALREADY_STOPPED = -17;

    private final String tag = "QiChatPlayer";
    private Context context = null;
    /**
     * Set only by init, after its null check. The connection callbacks and the receiver use it
     * without a null check, which holds because they can only run after init has stored a listener
     * and bound the service.
     */
    QiChatPlayerListener listener = null;
    /**
     * Null until onServiceConnected stores the bound instance, and again after destroy;
     * loadTopicFile, startTalk and stopTalk treat null as not connected and report
     * ERROR_SERVICE_CONNECTION_IS_NOT_READY.
     */
    QiChatPlayerService service = null;
    private ServiceBroadcastReceiver serviceReceiver = null;
    /**
     * Keeps init from registering the receiver twice and tells destroy whether there is anything
     * to unregister.
     */
    private boolean receiverRegistered = false;
    /**
     * True only after a load result of 1 and cleared only by destroy; loading is true from
     * loadTopicFile until the receiver gets a nonzero load result or destroy runs, and talking
     * records whether startTalk was the last command sent.
     */
    boolean loadCompleted = false;
    boolean loading = false;
    private boolean talking = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        private final String tag = "serviceConnection";

        @Override
        public void onServiceDisconnected(ComponentName name) {
            final String methodName = tag + ".onServiceDisconnected";

            LogForQiChatPlayer.logDebug(methodName, "Method start");
            LogForQiChatPlayer.logWarning(methodName, "Service disconnected");
            // destroy stops the talk only while service is non-null, so service must be cleared
            // after it and not before.
            listener.onError(ERROR_SERVICE_DISCONNECTED);
            destroy();
            service = null;
            LogForQiChatPlayer.logDebug(methodName, "Method end");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final String methodName = tag + ".onServiceConnected";
            LogForQiChatPlayer.logDebug(methodName, "Method start");
            // The parameter named service hides the field, hence the qualified assignment. The
            // cast assumes the binder is the service's local binder, which only holds when the
            // service runs in this process.
            QiChatPlayer.this.service = ((QiChatPlayerService.MyServiceLocalBinder) service).getService();
            // The field is set before this callback so the listener may call loadTopicFile from
            // inside onQiChatPlayerServiceConnected.
            listener.onQiChatPlayerServiceConnected();
            LogForQiChatPlayer.logDebug(methodName, "Method end");
        }
    };

    class ServiceBroadcastReceiver extends BroadcastReceiver {
        private final String tag = "ServiceBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String methodName = tag + ".onReceive";

            LogForQiChatPlayer.logDebug(methodName, "Method start");
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                LogForQiChatPlayer.logDebug(methodName, "intent.getExtras()=null");
                return;
            }
            LogForQiChatPlayer.logDebug(methodName, "String.valueOf(bundle)=\"" + String.valueOf(bundle) + "\"");
            // Bundle.getInt returns 0 for a missing key, so 0 means this message is not a load
            // result. For example, a bundle holding only ErrorOfService = -12 gives 0 here and is
            // passed on to onRuntimeError(-12).
            int resultOfInitialize =
                    bundle.getInt("ResultOfServiceInitializing");
            LogForQiChatPlayer.logDebug(methodName, "resultOfInitialize=" + Integer.toString(resultOfInitialize));
            if (resultOfInitialize != 0) {
                onLoadCompleted(resultOfInitialize);
                return;
            }
            int codeOfRuntimeError = bundle.getInt("ErrorOfService");
            LogForQiChatPlayer.logDebug(methodName, "codeOfRuntimeError=" + Integer.toString(codeOfRuntimeError));
            if (codeOfRuntimeError != 0) {
                onRuntimeError(codeOfRuntimeError);
                return;
            }
            // Reached when both keys are missing or zero; no callback is made.
            LogForQiChatPlayer.logWarning(methodName, "Unknown Message Received.");
            LogForQiChatPlayer.logDebug(methodName, "Method end");
        }

        private void onLoadCompleted(int result) {
            final String methodName = tag + ".onLoadCompleted";

            LogForQiChatPlayer.logDebug(methodName, "Method start");
            // Cleared before the switch so any load result, success or failure, lets
            // loadTopicFile, startTalk and stopTalk pass their loading check again.
            loading = false;
            LogForQiChatPlayer.logDebug(methodName, "result=" + Integer.toString(result));
            switch (result) {
                case 1:
                    LogForQiChatPlayer.logDebug(methodName, "Which means SUCCEEDED_LOAD");
                    // Set before the callback so the listener can call startTalk from inside
                    // onLoadCompleted.
                    loadCompleted = true;
                    listener.onLoadCompleted();
                    LogForQiChatPlayer.logDebug(methodName, "Method end");
                    break;
                // Each failure forwards the same code to onError and leaves loadCompleted as it
                // was.
                case ERROR_CANNOT_SET_ONUTTERANCEPROGRESSLISTENER:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_SET_ONUTTERANCEPROGRESSLISTENER");
                    listener.onError(ERROR_CANNOT_SET_ONUTTERANCEPROGRESSLISTENER);
                    break;
                case ERROR_CANNOT_INITIALIZE_TTS:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_INITIALIZE_TTS");
                    listener.onError(ERROR_CANNOT_INITIALIZE_TTS);
                    break;
                case ERROR_FILE_NOT_EXIST:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_FILE_NOT_EXIST");
                    listener.onError(ERROR_FILE_NOT_EXIST);
                    break;
                case ERROR_CANNOT_OPEN_FILE:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_OPEN_FILE");
                    listener.onError(ERROR_CANNOT_OPEN_FILE);
                    break;
                case ERROR_CANNOT_CLOSE_INPUT_STREAM:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_CLOSE_INPUT_STREAM");
                    listener.onError(ERROR_CANNOT_CLOSE_INPUT_STREAM);
                    break;
                case ERROR_CANNOT_PARSE_SYNTAX:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_PARSE_SYNTAX");
                    listener.onError(ERROR_CANNOT_PARSE_SYNTAX);
                    break;
                case ERROR_INVALID_FILE_NAMING_CONVENTION:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_INVALID_FILE_NAMING_CONVENTION");
                    listener.onError(ERROR_INVALID_FILE_NAMING_CONVENTION);
                    break;
                case ERROR_INVALID_LOCALE:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_INVALID_LOCALE");
                    listener.onError(ERROR_INVALID_LOCALE);
                    break;
                default:
                    // Unlisted negative codes are ignored silently.
                    if (result >= 0) {
                        LogForQiChatPlayer.logWarning(methodName, "Which means Unknown Error");
                    }
                    break;
            }
        }

        private void onRuntimeError(int error) {
            final String methodName = tag + ".onRuntimeError";

            LogForQiChatPlayer.logDebug(methodName, "Method start");
            LogForQiChatPlayer.logDebug(methodName, "error=" + Integer.toString(error));
            // Positive codes are only logged. Of the negative codes, only -12 and -15 produce a
            // callback; any other, such as -9, passes through the switch with no effect beyond the
            // debug log.
            if (error > 0) {
                LogForQiChatPlayer.logWarning(methodName, "Which means Unknown Error");
                return;
            }
            switch (error) {
                case ERROR_CANNOT_REINITIALIZE_TTS:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_REINITIALIZE_TTS");
                    listener.onError(ERROR_CANNOT_REINITIALIZE_TTS);
                    break;
                case ERROR_CANNOT_RESET_ONUTTERANCEPROGRESSLISTENER:
                    LogForQiChatPlayer.logWarning(methodName, "Which means ERROR_CANNOT_RESET_ONUTTERANCEPROGRESSLISTENER");
                    listener.onError(ERROR_CANNOT_RESET_ONUTTERANCEPROGRESSLISTENER);
                    break;
            }
            LogForQiChatPlayer.logDebug(methodName, "Method end");
        }
    }

    /**
     * Only stores the context and creates the receiver; nothing is bound or registered until init.
     * The same context is used later to unbind and unregister, so it must still be usable when
     * destroy runs.
     */
    public QiChatPlayer(Context c) {
        final String methodName = "QiChatPlayer.QiChatPlayer";

        LogForQiChatPlayer.logDebug(methodName, "Method start");
        this.context = c;
        this.serviceReceiver = new ServiceBroadcastReceiver();
        LogForQiChatPlayer.logDebug(methodName, "Method end");
    }

    /**
     * Binding is asynchronous: service is still null when init returns, so a command issued before
     * onQiChatPlayerServiceConnected gets ERROR_SERVICE_CONNECTION_IS_NOT_READY. With a null
     * listener nothing is reported, as there is no one to report to.
     */
    public void init(QiChatPlayerListener lis) {
        final String methodName = tag + ".init";
        LogForQiChatPlayer.logDebug(methodName, "Method start");
        if (lis == null) {
            LogForQiChatPlayer.logWarning(methodName, "selected QiChatPlayerListener is null");
            return;
        }
        // A second init before the connection arrives passes this check, replaces the listener and
        // binds again; only the receiver registration below is guarded by a flag.
        if (service != null) {
            LogForQiChatPlayer.logDebug(methodName, "qiChatPlayerService is already connected");
            lis.onError(ERROR_SERVICE_IS_ALREADY_CONNECTED);
            return;
        }
        listener = lis;
        context.bindService(new Intent(context, QiChatPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (!receiverRegistered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SERVICE_MESSAGE");
            // From API level 33 the receiver is registered as not exported, so only broadcasts
            // sent from within this app reach it; older levels use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(serviceReceiver, intentFilter);
            }
            receiverRegistered = true;
        }
        LogForQiChatPlayer.logDebug(methodName, "Method end");
    }

    /**
     * A new instance is made only to reach setEnabledLevels, which writes static flags. The native
     * flag is stored in QiChatPlayerCommon and pushed to the service at once only when it is
     * connected.
     */
    public void changeLogSetting(boolean debug, boolean info, boolean verbose, boolean error, boolean warning, boolean loggingInNative) {
        new LogForQiChatPlayer().setEnabledLevels(debug, info, verbose, error, warning);
        QiChatPlayerCommon.logEnabled = loggingInNative;
        if (service != null) service.changeNativeLogSetting();
    }

    public void loadTopicFile(String topicFileName) {
        final String methodName = tag + ".loadTopicFile";
        LogForQiChatPlayer.logDebug(methodName, "Method start");
        if (listener == null) {
            LogForQiChatPlayer.logWarning(methodName, "selected QiChatPlayerListener is null");
            return;
        }
        if (this.service == null) {
            LogForQiChatPlayer.logDebug(methodName, "qiChatPlayerService is null");
            listener.onError(ERROR_SERVICE_CONNECTION_IS_NOT_READY);
            return;
        }
        // A null name is reported with the same code the receiver accepts from the service for a
        // badly named file.
        if (topicFileName == null) {
            LogForQiChatPlayer.logDebug(methodName, "topicFileName is null");
            listener.onError(ERROR_INVALID_FILE_NAMING_CONVENTION);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(isLoading)=" + String.valueOf(loading));
        if (loading) {
            listener.onError(ERROR_CURRENT_LOADING_TASK_IS_NOT_FINISHED_YET);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(this.isTalking)=" + String.valueOf(talking));
        // A running talk is stopped and the flag cleared first, so startTalk is accepted again
        // once the new load completes.
        if (talking) {
            service.stopTalk();
            talking = false;
        }
        // Set before handing off to the service; the receiver or destroy clears it, and until then
        // further loads and talk commands are refused with
        // ERROR_CURRENT_LOADING_TASK_IS_NOT_FINISHED_YET.
        loading = true;
        this.service.init(context, topicFileName);
        LogForQiChatPlayer.logDebug(methodName, "Method end");
    }

    /**
     * Checks run in a fixed order and the first failure decides the single error: listener,
     * connection, loading, load completed, already talking. For example, a call during a reload
     * reports -4 even though the earlier load completed.
     */
    public void startTalk() {
        final String methodName = tag + ".startTalk";
        LogForQiChatPlayer.logDebug(methodName, "Method start");
        if (listener == null) {
            LogForQiChatPlayer.logWarning(methodName, "selected QiChatPlayerListener is null");
            return;
        }
        if (this.service == null) {
            LogForQiChatPlayer.logDebug(methodName, "qiChatPlayerService is null");
            listener.onError(ERROR_SERVICE_CONNECTION_IS_NOT_READY);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(isLoading)=" + String.valueOf(loading));
        if (loading) {
            listener.onError(ERROR_CURRENT_LOADING_TASK_IS_NOT_FINISHED_YET);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(isLoadCompleted)=" + String.valueOf(loadCompleted));
        if (!loadCompleted) {
            listener.onError(ERROR_LOAD_IS_NOT_COMPLETED);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(this.isTalking)=" + String.valueOf(talking));
        if (talking) {
            LogForQiChatPlayer.logWarning(methodName, "Talk is already running");
            listener.onError(ERROR_TALK_IS_ALREADY_RUNNING);
            return;
        }
        service.startTalk();
        // The flag is set as soon as the command is sent; no reply from the service is awaited.
        talking = true;
        LogForQiChatPlayer.logDebug(methodName, "Method end");
    }

    /**
     * Same checks and order as startTalk, except the last one refuses when no talk is running.
     */
    public void stopTalk() {
        final String methodName = tag + ".stopTalk";
        LogForQiChatPlayer.logDebug(methodName, "Method start");
        if (listener == null) {
            LogForQiChatPlayer.logWarning(methodName, "selected QiChatPlayerListener is null");
            return;
        }
        if (this.service == null) {
            LogForQiChatPlayer.logDebug(methodName, "qiChatPlayerService is null");
            listener.onError(ERROR_SERVICE_CONNECTION_IS_NOT_READY);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(isLoading)=" + String.valueOf(loading));
        if (loading) {
            listener.onError(ERROR_CURRENT_LOADING_TASK_IS_NOT_FINISHED_YET);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(isLoadCompleted)=" + String.valueOf(loadCompleted));
        if (!loadCompleted) {
            listener.onError(ERROR_LOAD_IS_NOT_COMPLETED);
            return;
        }
        LogForQiChatPlayer.logDebug(methodName, "String.valueOf(this.isTalking)=" + String.valueOf(talking));
        if (!talking) {
            LogForQiChatPlayer.logWarning(methodName, "Talk is already stopped");
            listener.onError(ERROR_TALK_IS_ALREADY_STOPPED);
            return;
        }
        service.stopTalk();
        talking = false;
        LogForQiChatPlayer.logDebug(methodName, "Method end");
    }

    /**
     * Returns early when init has not bound the service, so repeated calls do nothing. The
     * listener is kept, and init replaces it.
     */
    public void destroy() {
        final String methodName = tag + ".destroy";
        LogForQiChatPlayer.logDebug(methodName, "Method start");
        // A service that init has bound but that has not connected yet is unbound too.
        if (this.service == null && !receiverRegistered) {
            LogForQiChatPlayer.logDebug(methodName, "QiChatPlayerService is already destroyed");
            return;
        }
        // All three flags are reset so a later init must load a topic file again before startTalk
        // is accepted.
        loading = false;
        loadCompleted = false;
        talking = false;
        // The talk is stopped only while connected; when init bound but no connection arrived,
        // there is no service to stop.
        if (service != null) service.stopTalk();

        context.unbindService(serviceConnection);
        service = null;
        // Cleared so the next init registers the receiver again.
        context.unregisterReceiver(serviceReceiver);
        receiverRegistered = false;

        LogForQiChatPlayer.logDebug(methodName, "Method end");
    }
}
