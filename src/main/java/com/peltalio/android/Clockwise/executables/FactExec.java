package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.util.Log;

import com.peltalio.android.Clockwise.TwitterRetriever;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

public class FactExec extends Module {
    private final String TAG = "FactExec";

    public FactExec(Context c) {
        super(c, null);
    }

    @Override
    public void execute() {
        Deferred<String, String, String> twitterDeferred = new DeferredObject<>();
        DeferredManager dm = new DefaultDeferredManager();
        dm.when(twitterDeferred.promise()).done(new DoneCallback<String>() {
            @Override
            public void onDone(String twitterComments) {
                // Drops everything up to the first ':', then treats "~`" as the separator between
                // facts.
                String[] facts = twitterComments.substring(twitterComments.indexOf(":")+1).split("~`");
                // Use the first fact that is not written in the first person
                for (int i = 0; i < facts.length; i++) {
                    // This is a plain substring test, so "I " also matches at the end of any word
                    // ending in 'I'. The isResolved guard keeps the first match even though the
                    // loop runs on. An empty fact (a failed read gives "") is never taken.
                    if (!facts[i].isEmpty() && !(facts[i].contains("I ")|facts[i].contains("I'm")|facts[i].contains(" me ")|facts[i].contains(" Me "))) {
                        if (!deferred.isResolved())
                            deferred.resolve("Fact:Here is the fact of the day - " + facts[i] + " ");
                    }
                }
                // Reached with nothing resolved only when every fact was rejected, or there were
                // none.
                if (!deferred.isResolved())
                    deferred.resolve("Fact:Clockwise was unable to retrieve a fun fact. ");
                Log.i(TAG, "fact done");
            }
        });
        // The done callback above runs when the retriever resolves twitterDeferred.
        TwitterRetriever twitterRetriever = new TwitterRetriever("Funfacts", 5, twitterDeferred);
        twitterRetriever.retrieve();
    }
}
