/*
 * Turns a saved reminder list into a spoken sentence. The constructor splits the saved string into
 * a title and its reminders. execute resolves a failure sentence when that parse did not run or
 * found nothing. Otherwise it resolves the title sentence followed by the reminders joined by
 * getResult.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;

public class RemindersExec extends Module {
    private final String TAG = "REMINDERS";
    private String listTitle;
    private String[] remindersArray;
    String savedModule;

    // savedModule is "<list title>;<reminder>;<reminder>;..."
    public RemindersExec(Context context, RequestQueue q, String savedModule) {
        super(context, q);
        this.savedModule = savedModule;

        if (!savedModule.isEmpty()) {
            // A non-empty savedModule must contain ';'.
            listTitle = savedModule.substring(0, savedModule.indexOf(';'));
            remindersArray = savedModule.substring(savedModule.indexOf(';') + 1).split(";");

            Log.i("ssm", savedModule);
            sb = new StringBuilder();
        }
    }

    @Override
    public void execute() {
        // listTitle is checked first, so getResult and the sb it needs are reached only when the
        // constructor parsed a non-empty savedModule. A string like "Work;;" splits to no
        // reminders at all.
        if (listTitle == null || listTitle.isEmpty() || remindersArray.length <= 0) {
            deferred.resolve("Reminders: Clockwise could not find your reminders for today. ");
        } else {
            deferred.resolve("Reminders:Here are your " + listTitle + " reminders. " + this.getResult());
        }
    }

    @Override
    protected String getResult() {
        // For "Groceries;milk;eggs;bread", this builds "milk, eggs,  and bread. ", while a single
        // reminder gives "milk. ".
        for (int i = 0; i < remindersArray.length; i++) {
            if (!remindersArray[i].isEmpty()) {
                if (i == (remindersArray.length - 1)) {
                    if (remindersArray.length == 1)
                        sb.append(remindersArray[i] + ". ");
                    else
                        sb.append(" and " + remindersArray[i] + ". ");
                } else {
                    sb.append(remindersArray[i]);
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }
}
