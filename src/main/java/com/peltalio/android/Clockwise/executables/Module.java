/*
 * Base for each executable. A subclass's execute() starts the work and later resolves the shared
 * deferred with a prefixed text, which callers read through promise(). sb is left null here, so
 * each subclass that calls getResult() must create it first.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public abstract class Module {
    protected Deferred<String, String, String> deferred = new DeferredObject<>();
    protected StringBuilder sb;
    protected RequestQueue mQueue;
    protected SharedPreferences sharedPreferences;

    public Module(Context context, RequestQueue q) {
        this.mQueue = q;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Promise<String, String, String> promise() {
        return deferred.promise();
    }

    protected String getResult() {
        return sb.toString();
    }

    public abstract void execute();
}
