/*
 * Receives Xiaomi push callbacks. Every callback hands the message to the base class and logs it.
 * A clicked notification opens one of four activities, chosen by its semicolon-separated content
 * string. A successful register result binds the stored uid as the push alias. The first content
 * field picks the screen and the remaining fields fill that screen's extras; content that is
 * malformed or of an unknown type opens nothing.
 */
package com.dalsanix.cherrymusic.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.activitys.BestTopHtmlActivity;
import com.dalsanix.cherrymusic.activitys.CrossoverShowActivity;
import com.dalsanix.cherrymusic.activitys.IndepMusicianActivity;
import com.dalsanix.cherrymusic.activitys.SelectionActivity;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class PushMsgReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
        LogHelper.trace("msg=" + miPushMessage.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        LogHelper.trace("msg=" + miPushMessage.toString());
        // A notification with empty or null content is only logged; no screen is opened.
        String content = miPushMessage.getContent();
        if (!TextUtils.isEmpty(content)) {
            // content is "type;arg1;arg2;...", the type selects the activity to open
            String[] contents = content.split(";");
            try {
                Intent intent = new Intent();
                // The context given to a receiver is not an Activity, and starting an activity
                // from such a context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A non-numeric first field throws NumberFormatException and a missing argument
                // throws ArrayIndexOutOfBoundsException; both land in the catch below, so no
                // activity starts. Example: "2;15;3" opens IndepMusicianActivity with id "15" and
                // type "3", both as strings.
                switch (Integer.parseInt(contents[0])) {
                    case 1:
                        intent.setClass(context, BestTopHtmlActivity.class);
                        intent.putExtra("url", contents[1]);
                        break;
                    case 2:
                        intent.setClass(context, IndepMusicianActivity.class);
                        intent.putExtra("id", contents[1]);
                        intent.putExtra("type", contents[2]);

                        break;
                    case 3:
                        // Type 3 needs six fields: fields 1 and 5 must parse as ints and fields 2
                        // to 4 pass through as strings, e.g. "3;7;a;b;c;0".
                        Selection selection = new Selection(Integer.parseInt(contents[1]),
                                contents[2], contents[3], contents[4], Integer.parseInt(contents[5]));
                        intent.setClass(context, SelectionActivity.class);
                        intent.putExtra("selection", selection);
                        break;
                    case 4:
                        intent.setClass(context, CrossoverShowActivity.class);
                        intent.putExtra("uid", contents[1]);
                        // create_time is put as an int extra, unlike the string extras of the
                        // other types.
                        intent.putExtra("create_time", Integer.parseInt(contents[2]));
                        break;
                    default:
                        // An unknown type returns before startActivity, so nothing opens and
                        // nothing is thrown.
                        return;
                }
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        LogHelper.trace("msg=" + miPushMessage.toString());
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceiveMessage(context, miPushMessage);
        LogHelper.trace("msg=" + miPushMessage.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        LogHelper.trace("msg=" + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        // Only a register command with result code 0 sets the alias; other commands and failed
        // registrations are just logged.
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                String uid = SettingUtil.getUid(context.getApplicationContext());
                // Without a stored uid there is nothing to use as an alias.
                if (!TextUtils.isEmpty(uid)) {
                    MiPushClient.setAlias(context, uid, null);
                }
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onCommandResult(context, miPushCommandMessage);
        LogHelper.trace("msg=" + miPushCommandMessage.toString());
    }
}
