/*
 * Binds to the media service and registers as a client of the project manager it returns. onCreate
 * starts the bind, and onServiceConnected stores the manager in _PM, adds this client and calls
 * onProjectListChange once. onDestroy undoes these steps in reverse order. Subclasses override the
 * two empty callbacks and read _PM, which is null before connecting and after destroy.
 */
package com.duanqu.qupai.project;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.MediaService;

public class AProjectManagerClient implements ServiceConnection, ProjectManager.Client {

    public void onCreate(Context c) {
        c.bindService(new Intent(c, MediaServer.class), this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context c) {
        if(_PM != null) {
            _PM.removeClient(this);
        }

        c.unbindService(this);

        // unbindService does not deliver onServiceDisconnected, so it is called here to clear _PM.
        if(_PM != null) {
            onServiceDisconnected(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        _PM = ((MediaService)service).getProjectManager();
        _PM.addClient(this);
        onProjectListChange(_PM);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        _PM = null;
    }

    @Override
    public void onStateChange(ProjectManager pool) {

    }

    @Override
    public void onProjectListChange(ProjectManager pool) {

    }

    protected ProjectManager _PM;
}
