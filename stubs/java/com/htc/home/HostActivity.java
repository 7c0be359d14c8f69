package com.htc.home;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;

import com.htc.widget.HtcAlertDialog;

/**
 * Stand-in for the home-screen host's activity. It adds the host framework's resources (package
 * com.htc, id 0x02; the apk's path is the system property htc.framework.apk) to its own, the
 * application's and the system's assets, and answers a long press by picking the widget up.
 */
public class HostActivity extends Activity implements View.OnLongClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String apk = System.getProperty("htc.framework.apk");
        for (AssetManager assets : new AssetManager[] {
                getAssets(), getApplication().getAssets(), AssetManager.getSystem()}) {
            assets.addAssetPath(apk);
        }
    }

    public HtcAlertDialog.Builder newHtcAlertDialogBuilder() {
        return new HtcAlertDialog.Builder(this);
    }

    public boolean onLongClick(View v) {
        return true;
    }
}
