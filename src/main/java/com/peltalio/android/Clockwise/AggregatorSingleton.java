/*
 * Collects spoken text from the modules the user has turned on and hands it back as one string
 * through a promise. A caller gets the shared instance with getInstance, which also gives it a
 * fresh deferred, then calls aggregate and reads promise(). aggregate reads the default shared
 * preferences and builds one module object per enabled setting, or one per entry of a string-set
 * setting. It then takes each module's promise and waits for all of them with jdeferred. When they
 * are all done, it groups the texts in the saved MODULE_ORDER and resolves the deferred with the
 * result.
 */
package com.peltalio.android.Clockwise;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.peltalio.android.Clockwise.executables.CountdownExec;
import com.peltalio.android.Clockwise.executables.FactExec;
import com.peltalio.android.Clockwise.executables.Module;
import com.peltalio.android.Clockwise.executables.NewsExec;
import com.peltalio.android.Clockwise.executables.NotificationExec;
import com.peltalio.android.Clockwise.executables.QuoteExec;
import com.peltalio.android.Clockwise.executables.RedditExec;
import com.peltalio.android.Clockwise.executables.RemindersExec;
import com.peltalio.android.Clockwise.executables.ThisDayInHistoryExec;
import com.peltalio.android.Clockwise.executables.TrafficExec;
import com.peltalio.android.Clockwise.executables.TwitterExec;
import com.peltalio.android.Clockwise.executables.WeatherExec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;

/**
 * Singleton class that aggregates the execution of all Modules to be put in their respective queues.
 */
public class AggregatorSingleton {

    public static final String TAG = "AggregatorSingleton";

    /**
     * Set only by the first getInstance call. Later calls pass a Context and a queue that are
     * ignored, so every run uses the first ones.
     */
    private Context ctx;
    private SharedPreferences sharedPreferences;

    //TODO: need to optimize usage of mQueue across modules somehow
    private RequestQueue mQueue;
    private static AggregatorSingleton instance;

    /**
     * Replaced on every getInstance call, so each aggregation run has its own deferred. promise()
     * and aggregate read whichever one is current at the moment they run.
     */
    private Deferred<String, String, String> deferred;

    // Singleton design
    private AggregatorSingleton(Context ctx, RequestQueue mQueue){
        this.ctx = ctx;
        this.mQueue = mQueue;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    // Singleton design
    public static synchronized AggregatorSingleton getInstance(Context ctx, RequestQueue mQueue) {
        // Only the first call builds the instance. synchronized keeps two threads from both
        // building one.
        if (instance == null) {
            instance = new AggregatorSingleton(ctx, mQueue);
        }
        // Runs on every call, even when the instance already exists. A promise taken before this
        // call belongs to the older deferred and won't see a later run's result.
        instance.deferred = new DeferredObject<String, String, String>();
        return instance;
    }

    /**
     *  Runs each user-specified module.
     *  After all modules have finished, the combined text is resolved in the users' chosen order.
     */
    public void aggregate()
    {
        // This run's own deferred, so a later getInstance call can't take its result.
        final Deferred<String, String, String> deferred = this.deferred;
        // Holds one entry per module to run. Set-based settings add one entry per stored string,
        // so one module type can appear several times.
        List<Module> executables = new ArrayList<Module>();

        // Walks the enum in declaration order. The executables, and so the promises and the
        // results, come in this order and not in MODULE_ORDER.
        for (Modules m: Modules.values()) {
            switch(m) {
                case NOTIFICATIONS:
                    // Any nonzero stored int turns notifications on. A missing key reads as 0 and
                    // leaves them off.
                    if(sharedPreferences.getInt("NOTIFICATIONS_PREFS",0) != 0)
                        executables.add(new NotificationExec(ctx));
                    break;
                case WEATHER:
                    // Only whether the key exists counts here, not its value.
                    if(sharedPreferences.contains("WEATHER_PREFS"))
                        executables.add(new WeatherExec(ctx, mQueue));
                    break;
                case REDDIT:
                    // Declared here but still in scope for the later cases of the same switch,
                    // which reassign it. A missing key gives null and adds nothing. An empty set
                    // also adds nothing, because the loop runs zero times.
                    Set<String> mods = sharedPreferences.getStringSet("REDDIT_PREFS", null);
                    if(mods != null)
                    {
                        for(String subre: mods)
                            executables.add(new RedditExec(ctx, mQueue, subre));
                    }
                    break;
                case TWITTER:
                    mods = sharedPreferences.getStringSet("TWITTER_PREFS", null);
                    if(mods != null)
                    {
                        for(String user: mods)
                            executables.add(new TwitterExec(ctx, user));
                    }
                    break;
                case QUOTE:
                    // Boolean settings default to false, so a missing key leaves the module off.
                    if(sharedPreferences.getBoolean("QUOTE_PREFS", false))
                        executables.add(new QuoteExec(ctx, mQueue));
                    break;
                case HISTORY:
                    if(sharedPreferences.getBoolean("TDIH_PREFS", false))
                        executables.add(new ThisDayInHistoryExec(ctx, mQueue));
                    break;
                case COUNTDOWN:
                    mods = sharedPreferences.getStringSet("COUNTDOWN_PREFS", null);
                    if(mods != null)
                    {
                        for(String date: mods)
                            executables.add(new CountdownExec(ctx, date));
                    }
                    break;
                case NEWS:
                    mods = sharedPreferences.getStringSet("NEWS_PREFS", null);
                    if(mods != null)
                    {
                        for(String news: mods)
                        {
                            executables.add(new NewsExec(ctx, mQueue, news));
                        }
                    }
                    break;
                case TRAFFIC:
                    mods = sharedPreferences.getStringSet("TRAFFIC_PREFS",null);
                    if(mods != null)
                    {
                        for(String traf: mods)
                        {
                            executables.add(new TrafficExec(ctx, mQueue, traf));
                        }
                    }
                    break;
                case REMINDERS:
                    mods = sharedPreferences.getStringSet("REMINDERS_PREFS",null);
                    if(mods != null)
                    {
                        for(String remind: mods)
                        {
                            executables.add(new RemindersExec(ctx, mQueue, remind));
                        }
                    }
                    break;
                case FACT:
                    if(sharedPreferences.getBoolean("FACT_PREFS", false))
                        executables.add(new FactExec(ctx));
                    break;
            }
        }

        // create array to allow aggregation of promises (promise p is resolved if all promises in inputted array are resolved)
        Promise<String, String, String>[] promises = (Promise<String, String, String>[])new Promise[executables.size()];

        // Fills the array by index, so promises[i] belongs to executables.get(i). Each of the
        // eleven Exec types added above has a branch here.
        for(int i = 0; i < executables.size(); i++){
            Object obj = executables.get(i);

            //TODO: use abstract method
            if(obj instanceof WeatherExec)
                promises[i] = ((WeatherExec)obj).promise();
            else if(obj instanceof RedditExec)
                promises[i] = ((RedditExec)obj).promise();
            else if(obj instanceof NotificationExec)
                promises[i] = ((NotificationExec)obj).promise();
            else if(obj instanceof CountdownExec)
                promises[i] = ((CountdownExec)obj).promise();
            else if(obj instanceof ThisDayInHistoryExec)
                promises[i] = ((ThisDayInHistoryExec)obj).promise();
            else if(obj instanceof QuoteExec)
                promises[i] = ((QuoteExec)obj).promise();
            else if(obj instanceof NewsExec)
                promises[i] = ((NewsExec)obj).promise();
            else if(obj instanceof TrafficExec)
                promises[i] = ((TrafficExec)obj).promise();
            else if(obj instanceof RemindersExec)
                promises[i] = ((RemindersExec)obj).promise();
            else if(obj instanceof FactExec)
                promises[i] = ((FactExec)obj).promise();
            else if(obj instanceof TwitterExec)
                promises[i] = ((TwitterExec)obj).promise();
        }

        // With no modules there is nothing to wait for, so the else branch resolves at once with
        // the fallback text.
        if (promises.length > 0) {
            DeferredManager dm = new DefaultDeferredManager();
            // when() joins the promises into one that is done only after every one of them
            // resolves. Only a done callback is attached, so if any module's promise is rejected,
            // this run's deferred is never resolved.
            dm.when(promises)
                            .done(new DoneCallback<MultipleResults>() {
                                @Override
                                public void onDone(MultipleResults results) {
                                    StringBuilder sb = new StringBuilder();

                                    // The saved order is a colon-separated list of names. Without
                                    // a saved value, the default lists all eleven names. A name
                                    // that matches no case below still gets its newline.
                                    String[] order = sharedPreferences.getString("MODULE_ORDER", "Notifications:Weather:" +
                                            "Reddit:Twitter:Quote:History:Countdown:News:Traffic:Reminders:Fun Fact").split(":");
                                    // For each name in the order, every result is scanned. All
                                    // results of one module, such as several Reddit entries, land
                                    // on one line, separated by tabs, in the order their modules
                                    // were added.
                                    for(int j = 0; j < order.length; j++){
                                        switch (order[j]) {
                                            case "Notifications": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                // Each result has the form "Code:text". Only the
                                                // first ':' splits it, so the text may contain
                                                // colons. A result without ':', such as "", gets
                                                // the code "" and adds nothing.
                                                int first = result.indexOf(':');
                                                // Example: for "Reddit:Top post: cats", first is 6,
                                                // so the code is "Reddit" and "Top post: cats" is
                                                // appended with its later colon kept.
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Notifications")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Weather": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Weather")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Reddit": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Reddit")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Twitter": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Twitter")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Quote": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Quote")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "History": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("History")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Countdown": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Countdown")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "News": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("News")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Traffic": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Traffic")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Reminders": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                if (code.equals("Reminders")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                            case "Fun Fact": for(int i = 0; i < results.size(); i++){
                                                String result = results.get(i).getResult().toString();
                                                int first = result.indexOf(':');
                                                String code = result.substring(0, Math.max(first, 0));
                                                // The order list uses the name "Fun Fact", but this
                                                // case matches results whose code is "Fact".
                                                if (code.equals("Fact")) {
                                                    sb.append(result.substring(first + 1));
                                                    sb.append("\t");
                                                }
                                            } break;
                                        }
                                        // Added once per order entry, even when nothing matched,
                                        // so each name in the order closes one line of the output.
                                        sb.append("\n");
                                    }

                                    String data = sb.toString();
                                    String toSpeak = (data.isEmpty()) ? "You have no modules loaded." : data;
                                    deferred.resolve(toSpeak);
                                }
                            });

            // Every execution will input its speech string into the queue
            for(Module exec: executables)
            {
                // Starts each module only after the joined promise and its callback are in place.
                // The callback above reads each module's result as a "Code:text" string.
                exec.execute();
            }
        } else {
            // The empty case resolves synchronously, so the promise is already resolved when
            // aggregate returns.
            deferred.resolve("You have no modules loaded.");
        }
    }

    /**
     * Returns the promise of the current deferred. Call it after getInstance and before any later
     * getInstance call, or it will belong to a different run.
     */
    public Promise promise() {
        return deferred.promise();
    }

    /**
     * Declaration order sets the order in which aggregate checks settings and builds module
     * objects. A constant without a matching case in that switch is simply skipped, since the
     * switch has no default.
     */
    public enum Modules {
        NOTIFICATIONS,
        WEATHER,
        REDDIT,
        QUOTE,
        HISTORY,
        COUNTDOWN,
        NEWS,
        TRAFFIC,
        REMINDERS,
        FACT,
        TWITTER
    }
}
