package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.util.Log;

import com.peltalio.android.Clockwise.TwitterRetriever;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

/* Code to get the latest tweets from a desired account. Uses the JDeferred library.
*/

public class TwitterExec extends Module {
    // array of stored parameters
    private String[] params;

    /**
     * savedModule holds ':'-separated fields: the account name first, then an integer passed on to
     * TwitterRetriever. Fewer than two fields, or a non-integer second field, makes execute()
     * throw.
     */
    public TwitterExec(Context con, String savedModule)
    {
        super(con, null);
        // split the saved set values into the parameters array
        params = savedModule.split(":");
    }

    @Override
    public void execute() {
        // Create a deferred object
        Deferred<String, String, String> twitterDeferred = new DeferredObject<>();
        DeferredManager dm = new DefaultDeferredManager();
        // build the spoken text once the deferred object is resolved
        dm.when(twitterDeferred.promise()).done(new DoneCallback<String>() {
            @Override
            public void onDone(String result) {
                // if result is not empty, the we received twitter information
                if(!result.isEmpty()) // twitter download successful
                {
                    // A successful result reads user:tweet~`tweet and is split at the first ':'
                    // only, so tweets may contain colons. For example, "acct:a~`b:c" gives user
                    // "acct" and tweets "a" and "b:c".
                    String user = result.substring(0, result.indexOf(":"));
                    String[] tweets = result.substring(result.indexOf(":") + 1).split("~`"); // simple twitter split text
                    StringBuilder sb = new StringBuilder();
                    sb.append("Twitter:Here are the latest posts from " + user + ". ");
                    for(int x = 0; x < tweets.length; x++)
                    {
                        // replace any hashtags with 'hashtag '
                        tweets[x] = tweets[x].replaceAll("#", "hashtag ");
                        // remove any @
                        tweets[x] = tweets[x].replaceAll("@", "");
                        sb.append(tweets[x] + ". ");
                    }

                    deferred.resolve(sb.toString());
                    Log.i("TwitterExec", "twitter done");
                }
                else // retrieving twitter information failed
                {
                    // Failure still resolves rather than rejects, so the caller always receives
                    // text to speak.
                    deferred.resolve("Twitter: Clockwise was unable to retrieve tweets from " + params[0] + ". ");
                }
            }
        });
        // retrieve depending on settings
        TwitterRetriever twitterRetriever = new TwitterRetriever(params[0], Integer.parseInt(params[1]), twitterDeferred);

        twitterRetriever.retrieve();


    }
}
