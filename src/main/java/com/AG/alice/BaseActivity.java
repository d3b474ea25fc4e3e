/*
 * Unity player activity that reports its lifecycle to the DataCollect singleton: resume marks the
 * app online, pause marks it offline and destroy ends it.
 */
package com.AG.alice;

import android.os.Bundle;

import com.valrelia.android.dc.DataCollect;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BaseActivity extends UnityPlayerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Each report comes after the superclass call and passes UnityPlayer.currentActivity, not
        // this, so it names whichever activity Unity holds as current.
        DataCollect.getInstance().appOnline(UnityPlayer.currentActivity);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        DataCollect.getInstance().appOffline(UnityPlayer.currentActivity);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DataCollect.getInstance().appDestroy(UnityPlayer.currentActivity);
    }
    
}
