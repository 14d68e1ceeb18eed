// Stand-in for com.xiaomi.mipush.sdk.MiPushClient (Xiaomi MiPush SDK).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;

/**
 * Registers the app for push and sets its alias. There is no push server here: each command
 * succeeds at once, and its result goes, as the SDK's do, in a broadcast to the app's
 * PushMessageReceiver, which the manifest registers for ACTION_RECEIVE_MESSAGE.
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_MESSAGE = "key_message";

    /**
     * Registers this device; the registration id is derived from the app id and package.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        // Derived locally here, not issued by a push server as in the SDK.
        String regId = Integer.toHexString((appId + "/" + context.getPackageName()).hashCode());
        sendCommandResult(context, COMMAND_REGISTER, regId);
    }

    public static void setAlias(Context context, String alias, String category) {
        sendCommandResult(context, COMMAND_SET_ALIAS, alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        sendCommandResult(context, COMMAND_UNSET_ALIAS, alias);
    }

    private static void sendCommandResult(Context context, String command, String argument) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        // The result code is always 0 here, even where the SDK would report a failure.
        intent.putExtra(EXTRA_MESSAGE,
                new MiPushCommandMessage(command, 0L, Collections.singletonList(argument)));
        context.sendBroadcast(intent);
    }
}
