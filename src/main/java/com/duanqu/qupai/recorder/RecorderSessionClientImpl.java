/*
 * Shows the recorder's failure notices to the user as short toasts on the context given at
 * construction.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class RecorderSessionClientImpl
  implements RecorderSessionClient{

  public RecorderSessionClientImpl(Context context) {
    _Context = context;
  }

  @Override
  public Context getContext() {
      return _Context;
  }

  @Override
  public void onFileCreationFailure() {
    Toast.makeText(_Context, R.string.qupai_no_sdcard_exit, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onRecorderStartFailure() {
      // The toast is placed at the top centre, and the message TextView of the standard toast
      // layout is centred so wrapped lines are centred too.
      Toast toast = Toast.makeText(_Context, R.string.qupai_message_camera_acquisition_failure, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
      TextView message = (TextView)toast.getView().findViewById(android.R.id.message);
      message.setGravity(Gravity.CENTER);
      toast.show();
  }

    @Override
    public void onCameraError(int whatError) {
        // Shows the same message as onRecorderStartFailure; the whatError code is not used.
        Toast toast = Toast.makeText(_Context, R.string.qupai_message_camera_acquisition_failure, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
        TextView message = (TextView)toast.getView().findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        toast.show();
    }

    private final Context _Context;
}
