package com.zalsano.emerceupdate2voice.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * OrmLite's activity life cycle on the support library's AppCompatActivity: one database helper is
 * held from onCreate to onDestroy, so the screens keep the action bar and fragment APIs of appcompat.
 */
public abstract class OrmLiteBaseActivity<H extends OrmLiteSqliteOpenHelper> extends AppCompatActivity {

    private volatile H helper;

    /**
     * The helper held for this activity's life; taken on first use if onCreate has not run yet.
     */
    public H getHelper() {
        if (helper == null) {
            helper = getHelperInternal(this);
        }
        return helper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getHelper();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    /**
     * Gets a helper from the manager; subclasses may get it another way.
     */
    @SuppressWarnings("unchecked")
    protected H getHelperInternal(Context context) {
        return (H) OpenHelperManager.getHelper(context);
    }
}
