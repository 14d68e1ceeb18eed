/*
 * Runs editor actions given as URIs, but only once a project is open. executeAction queues a URI
 * until onChange reports a project, or dispatches it at once after that. dispatchAction matches
 * the URI with ActionURI.ACTION_MATCHER and calls one of three protected hooks with a type value
 * and the query id. The hooks are empty here and are meant for subclasses.
 */
package com.duanqu.qupai.editor;

import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.project.ProjectUtil;

import java.util.ArrayList;

class ActionURIParser implements ProjectClient.OnChangeListener {

    public void executeAction(Uri uri) {
        // Before the first project notice, URIs are kept in order in _PendingActionList.
        if(!_Started){
            _PendingActionList.add(uri);
        } else {
            dispatchAction(uri);
        }
    }

    // match codes of ActionURI.ACTION_MATCHER, asset types passed on as raw values
    private void dispatchAction(Uri uri){
        // A missing "id" query is passed on as -1, and a URI that matches none of the codes does
        // nothing.
        switch (ActionURI.ACTION_MATCHER.match(uri)){

            case 0:
                doUseAsset(1, ProjectUtil.getQueryInteger(uri, "id", -1));
                break;

            case 1:
                doUseAsset(7, ProjectUtil.getQueryInteger(uri, "id", -1));
                break;

            case 2:
                doScrollTo(1, ProjectUtil.getQueryInteger(uri, "id", -1));
                break;

            case 3:
                doScrollTo(7, ProjectUtil.getQueryInteger(uri, "id", -1));
                break;

            case 4:
                doUseAsset(8, ProjectUtil.getQueryInteger(uri, "id", -1));
                break;
            case 5:
                doDownload(8, ProjectUtil.getQueryInteger(uri, "id", -1));
            	break;
        }
    }
    protected void doUseAsset(int caption, int id) {}

    protected void doScrollTo(int dynamicwatermark, int id) {}

    protected void doDownload(int type, int id) {}

    private final ArrayList<Uri> _PendingActionList = new ArrayList<Uri>();
    private boolean _Started;

    @Override
    public void onChange(ProjectClient client, int bits) {
    	
    	long start = System.currentTimeMillis();
        // _Started follows hasProject on every notice, so it can turn false again later.
        _Started = client.hasProject();
        // Every queued URI is dispatched on each notice, and the list is then emptied so none is
        // run twice.
        for (Uri action : _PendingActionList) {
            dispatchAction(action);
        }
        _PendingActionList.clear();
    	long stop = System.currentTimeMillis();
        Log.d("TIMEEDIT", "notifyChange item ActionURIParser : " + bits +" 耗时 ："+(stop -start));
    }
}
