// Stand-in for com.xiaomi.mipush.sdk.MiPushCommandMessage (Xiaomi MiPush SDK).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * The result of a command (MiPushClient.COMMAND_*): 0 as result code means it succeeded. The
 * arguments are the registration id for a registration, the alias for the alias commands.
 */
public class MiPushCommandMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mCommand;
    private final long mResultCode;
    /**
     * Unlike the SDK's class, no getter exposes these arguments.
     */
    private final List<String> mCommandArguments;

    MiPushCommandMessage(String command, long resultCode, List<String> commandArguments) {
        mCommand = command;
        mResultCode = resultCode;
        mCommandArguments = commandArguments;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + mCommand + ", resultCode=" + mResultCode
                + ", commandArguments=" + mCommandArguments + "}";
    }
}
