/*
 * Feeds a RecyclerView of module cards built from SharedPreferences, and lets the user open one
 * card's inline editor at a time or remove a module. The constructor reads saved preferences into
 * dataSet through setTileData, then measures the clock settings frame to build its expand and
 * collapse animations. Each bind inflates a fresh editor layout for the card's module type and
 * stores its views and animations on that card's ModuleData. It also wires a tap to either launch
 * the Traffic activity or toggle the editor. Opening an editor collapses any other open editor and
 * the clock frame; when a collapse finishes with no editor open, the clock frame expands again.
 * Removing a module deletes its preference entry and its list item, and shows an empty-list alert
 * once nothing is left.
 */
package com.peltalio.android.Clockwise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/*
    Adapter class for each individual intelligent card*/
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    static final String TAG = "RecycleViewDataAdapter";
    /**
     * One ModuleData per card, in the order setTileData adds them. Adapter positions index
     * straight into this list, and getItemCount returns its size.
     */
    public ArrayList<ModuleData> dataSet;
    FragmentManager mgr;
    Context context;
    SharedPreferences sharedPreferences;
    AdView adView;
    /**
     * Whether clockSettingsFrame is expanded. It starts true; toggleEditDialog clears it when it
     * collapses the clock frame, and an editor's collapse animation sets it again when it finishes
     * with no editor open.
     */
    boolean clockIsOpen = true;
    Animation clockExpand;
    Animation clockCollapse;
    View container;
    FrameLayout clockSettingsFrame;
    LinearLayout settings;
    RelativeLayout moduleSelectionLayout;
    TextView sadFace;
    TextView emptyAlert;
    ViewHolder vh;

    /**
     * rl must contain the sadFace and emptyListAlert views, and clockFrame must already have
     * layout params, because both animations write its height directly.
     */
    public MyAdapter(Context c, FragmentManager m, AdView adView, final FrameLayout clockFrame, final LinearLayout settings, RelativeLayout rl) {
        context = c;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        dataSet = new ArrayList<>();
        this.mgr = m;
        // setTileData reads sharedPreferences and, through getIconString, context, so both must be
        // assigned before this call, as they are above.
        setTileData();
        this.adView = adView;
        this.clockSettingsFrame = clockFrame;
        this.settings = settings;
        moduleSelectionLayout = rl;
        final int alarmFrameHeight;
        sadFace = (TextView) moduleSelectionLayout.findViewById(R.id.sadFace);
        emptyAlert = (TextView) moduleSelectionLayout.findViewById(R.id.emptyListAlert);
        // Width is capped at the screen width and height is unbounded, so the measured height is
        // the frame's natural full height even while it is collapsed. It is captured once here, so
        // both animations always travel this fixed distance.
        clockSettingsFrame.measure(View.MeasureSpec.makeMeasureSpec(c.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        alarmFrameHeight = clockSettingsFrame.getMeasuredHeight();
        // Grows the frame linearly from 0 toward alarmFrameHeight, for example 100 px at
        // interpolatedTime 0.25 when the height is 400. On the final frame it switches to
        // WRAP_CONTENT so the frame can follow its content afterwards.
        clockExpand = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1) {
                    clockSettingsFrame.getLayoutParams().height = (int) (alarmFrameHeight * interpolatedTime);
                } else {
                    clockSettingsFrame.getLayoutParams().height = RecyclerView.LayoutParams.WRAP_CONTENT;
                }
                clockSettingsFrame.requestLayout();
            }
        };
        // Shrinks the frame from alarmFrameHeight to 0. The final frame also sets alpha to 0,
        // which is why an editor's collapse sets alpha back to 1 before it starts clockExpand.
        clockCollapse = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1) {
                    clockSettingsFrame.getLayoutParams().height = alarmFrameHeight - (int) (alarmFrameHeight * interpolatedTime);
                    clockSettingsFrame.requestLayout();
                } else {
                    clockSettingsFrame.getLayoutParams().height = 0;
                    clockSettingsFrame.setAlpha(0);
                }
            }
        };
        // Duration in milliseconds equals the height in dp, so the speed is about one dp per
        // millisecond. For example, 600 px at density 2.0 gives 300 ms.
        clockExpand.setDuration((long) (alarmFrameHeight / context.getResources().getDisplayMetrics().density));
        clockCollapse.setDuration((long) (alarmFrameHeight / context.getResources().getDisplayMetrics().density));
    }

    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // The parent is passed so the card gets matching layout params, while attachToRoot is
        // false because RecyclerView attaches the view itself.
        CardView vg = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_template,
                        parent, false);

        return new ViewHolder(vg);
    }

    @Override
    public void onViewRecycled(MyAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Any bind means the list has at least one card, so the empty-list views are taken off.
        // The removal is posted, not immediate.
        removeAlert();
        final ViewGroup card = (ViewGroup) holder.parentView;
        TextView name = (TextView) card.findViewById(R.id.name);
        name.setText(dataSet.get(position).modName);
        TextView icon = (TextView) card.findViewById(R.id.icon);
        icon.setTypeface(MainActivity.font);
        icon.setText(dataSet.get(position).icon);
        TextView timesIcon = (TextView) card.findViewById(R.id.timesIcon);
        timesIcon.setTypeface(MainActivity.font);
        // The card's views are stored on its ModuleData so toggleEditDialog and other cards'
        // animations can reach them by position. A later bind of the same position replaces them.
        dataSet.get(position).timesIcon = timesIcon;
        dataSet.get(position).settingsFrame = (FrameLayout) card.findViewById(R.id.editSettings);
        // This is null for module types that getSettingsLayout has no case for, such as QUOTE,
        // HISTORY, TRAFFIC and FACT. Their frame then stays empty, and toggleEditDialog only
        // closes another open editor for them.
        final LinearLayout settingsLayout = getSettingsLayout(dataSet.get(position).modType);
        // A rebound card drops the editor it holds, also when its new module has none.
        dataSet.get(position).settingsFrame.removeAllViews();

        if (settingsLayout != null) {
            // A fresh settings layout is inflated on every bind. It must be added before its
            // layout params are used below, because a view inflated with a null root has no
            // LayoutParams until it is added.
            dataSet.get(position).settingsFrame.addView(settingsLayout);
            settingsLayout.measure(View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The natural height of the editor, measured with width capped at the screen width. It
            // is the distance both editor animations travel.
            dataSet.get(position).targetHeight = settingsLayout.getMeasuredHeight();
            // The animation is started on settingsFrame but writes settingsLayout's height. It
            // grows linearly to targetHeight and ends at WRAP_CONTENT, the same pattern as
            // clockExpand.
            dataSet.get(position).expand = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    settingsLayout.getLayoutParams().height = interpolatedTime == 1
                            ? RecyclerView.LayoutParams.WRAP_CONTENT
                            : (int) (dataSet.get(position).targetHeight * interpolatedTime);
                    settingsLayout.requestLayout();
                }
            };
            // When it finishes, the editor is left at height 0 and the times icon goes back from
            // the up arrow. toggleEditDialog marks a newly opened editor open before the old one's
            // collapse ends, so switching editors keeps the clock frame closed. Only a close with
            // no editor open reopens it.
            dataSet.get(position).collapse = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime != 1) {
                        settingsLayout.getLayoutParams().height = dataSet.get(position).targetHeight
                                - (int) (dataSet.get(position).targetHeight * interpolatedTime);
                    } else {
                        settingsLayout.getLayoutParams().height = 0;
                        if (getEditorIndex() == -1) {
                            clockSettingsFrame.setAlpha(1);
                            ((View) clockSettingsFrame.getParent()).invalidate();
                            clockSettingsFrame.startAnimation(clockExpand);
                            clockIsOpen = true;
                        }
                        dataSet.get(position).timesIcon.setText(R.string.times_icon);
                    }
                    settingsLayout.requestLayout();
                }
            };
            // The same pixels-to-dp rule as the clock frame. For example, a 300 px editor at
            // density 1.5 animates for 200 ms.
            int d = (int) (dataSet.get(position).targetHeight / context.getResources().getDisplayMetrics().density);
            dataSet.get(position).duration = d;
            dataSet.get(position).expand.setDuration(d);
            dataSet.get(position).collapse.setDuration(d);
            // The editor starts fully collapsed on every bind, so a freshly bound card shows no
            // open editor.
            settingsLayout.getLayoutParams().height = 0;
            settingsLayout.setBackgroundColor(context.getResources().getColor(R.color.lightest));
        }
        // position is captured at bind time. Taps are ignored while NewMainScreen.settingsOpen is
        // true.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NewMainScreen.settingsOpen) {
                    if (dataSet.get(position).modType == AggregatorSingleton.Modules.TRAFFIC) {
                        Intent i = new Intent(context, Traffic.class);
                        // Traffic entries are stored as "name:rest". The card's display name is
                        // "Traffic to " + name, matched exactly. For example, "Home:abc" sends
                        // destination "Home" and destinationURL "abc". Every entry must contain
                        // ':', or substring throws.
                        Set<String> savedModules = sharedPreferences.getStringSet("TRAFFIC_PREFS", null);
                        if (savedModules != null) {
                            String[] array = savedModules.toArray(new String[savedModules.size()]);
                            for (String s : array) {
                                String modName = s.substring(0, s.indexOf(":"));
                                if (("Traffic to " + modName).equals(dataSet.get(position).modName)) {
                                    i.putExtra("destination", modName);
                                    i.putExtra("destinationURL", s.substring(s.indexOf(":") + 1, s.length()));
                                    break;
                                }
                            }
                        }
                        // If no saved entry matches the card's name, the activity starts without
                        // either extra.
                        context.startActivity(i);
                    } else {
                        toggleEditDialog(position, holder.parentView);
                    }
                }
            }
        });

        // While the card's editor is open, this icon shows the up arrow and is set not clickable,
        // so removal can only be asked for on a closed card.
        timesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Are you sure you want to remove this module?").setTitle("Remove Module")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // removePref runs first because it reads modType and modName from
                                // the item that removeFromDataSet then deletes.
                                removePref(dataSet.get(position).modType, dataSet.get(position).modName);
                                removeFromDataSet(position);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * At most one editor is open at a time, because this method closes any other open editor
     * before opening one. The first loop therefore stops at the first open editor it finds.
     */
    private void toggleEditDialog(int position, final View parent) {
        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).isOpen && i != position) {
                dataSet.get(i).isOpen = false;
                // The icon is reset at once here, and the collapse animation's end sets the same
                // text again.
                dataSet.get(i).timesIcon.setText(R.string.times_icon);
                dataSet.get(i).timesIcon.setClickable(true);
                dataSet.get(i).settingsFrame.startAnimation(dataSet.get(i).collapse);
                break;
            }
        }

        FrameLayout settingsFrame = dataSet.get(position).settingsFrame;
        // Child 0 is the editor layout added during bind. It is null for modules without an
        // editor, and then nothing below runs.
        LinearLayout settings = (LinearLayout) settingsFrame.getChildAt(0);
        if (settings != null) {
            if (dataSet.get(position).isOpen) {
                // The soft keyboard is hidden before the editor collapses, so it does not stay up
                // over a closed card. The cast requires context to be an Activity.
                View view = ((Activity) context).getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                dataSet.get(position).timesIcon.setClickable(true);
                dataSet.get(position).isOpen = false;
                settingsFrame.startAnimation(dataSet.get(position).collapse);
                parent.invalidate();
            } else {
                // The clock frame is closed while an editor is open, so only one expanded region
                // shows at a time.
                if (clockIsOpen) {
                    clockSettingsFrame.startAnimation(clockCollapse);
                    clockIsOpen = false;
                }
                dataSet.get(position).timesIcon.setText(R.string.up_arrow);
                dataSet.get(position).timesIcon.setClickable(false);
                dataSet.get(position).isOpen = true;
                TextView name = (TextView) parent.findViewById(R.id.name);
                // The editor is filled from saved data before the expand animation starts.
                loadSavedSettings(settings, position, name);
                settingsFrame.startAnimation(dataSet.get(position).expand);
                parent.invalidate();
            }
        }
    }

    /**
     * Builds dataSet in Modules.values() order. Entries from a string set come in that set's
     * iteration order, which is not guaranteed. The display name is taken from each saved entry.
     * WEATHER, TWITTER and TRAFFIC use the text before the first ':', COUNTDOWN the text before
     * the last. REDDIT and NEWS use the text after the first ':'. REMINDERS uses the text before
     * the first ';'.
     */
    private void setTileData() {
        for (AggregatorSingleton.Modules m : AggregatorSingleton.Modules.values()) {
            switch (m) {
                // Identify the type of the module and store the data in the correct data format according to how it was saved in the shared preferences
                case WEATHER:
                    // WEATHER is stored as one string rather than a set. The name is the text
                    // before its first ':', so the stored value must contain one.
                    if (sharedPreferences.contains("WEATHER_PREFS")) {
                        String savedModule = sharedPreferences.getString("WEATHER_PREFS", "");
                        String modName = savedModule.substring(0, savedModule.indexOf(':'));
                        setData(m, modName, savedModule);
                    }
                    break;
                case REDDIT:
                    // For example, the entry "a:b" becomes a card named "b", and the full entry is
                    // kept as savedModule.
                    Set<String> savedModules = sharedPreferences.getStringSet("REDDIT_PREFS", null);
                    if (savedModules != null) {
                        String[] array = savedModules.toArray(new String[savedModules.size()]);
                        for (String s : array) {
                            setData(m, s.substring(s.indexOf(':') + 1), s);
                        }
                    }
                    break;
                case TWITTER:
                    savedModules = sharedPreferences.getStringSet("TWITTER_PREFS", null);
                    if (savedModules != null) {
                        String[] array = savedModules.toArray(new String[savedModules.size()]);
                        for (String s : array) {
                            setData(m, s.substring(0, s.indexOf(':')), s);
                        }
                    }
                    break;
                case QUOTE:
                    // Flag-type modules add one card with a fixed name when their boolean is true.
                    // A missing key counts as false, and savedModule stays null.
                    if (sharedPreferences.getBoolean("QUOTE_PREFS", false)) {
                        setData(m, "Quote of the day", null);
                    }
                    break;
                case HISTORY:
                    if (sharedPreferences.getBoolean("TDIH_PREFS", false)) {
                        setData(m, "This day in history", null);
                    }
                    break;
                case COUNTDOWN:
                    savedModules = sharedPreferences.getStringSet("COUNTDOWN_PREFS", null);
                    if (savedModules != null) {
                        String[] array = savedModules.toArray(new String[savedModules.size()]);
                        for (String s : array) {
                            // lastIndexOf keeps any ':' inside the name. For example, "a:b:c"
                            // gives the name "a:b".
                            setData(m, s.substring(0, s.lastIndexOf(':')), s);
                        }
                    }
                    break;
                case NEWS:
                    savedModules = sharedPreferences.getStringSet("NEWS_PREFS", null);
                    if (savedModules != null) {
                        String[] array = savedModules.toArray(new String[savedModules.size()]);
                        for (String s : array) {
                            setData(m, s.substring(s.indexOf(':') + 1), s);
                        }
                    }
                    break;
                case NOTIFICATIONS:
                    // Notifications is stored as an int, and any non-zero value shows the card.
                    if (sharedPreferences.getInt("NOTIFICATIONS_PREFS", 0) != 0) {
                        setData(m, "Notifications", null);
                    }
                    break;
                case TRAFFIC:
                    savedModules = sharedPreferences.getStringSet("TRAFFIC_PREFS", null);
                    if (savedModules != null) {
                        String[] array = savedModules.toArray(new String[savedModules.size()]);
                        for (String s : array) {
                            String modName = s.substring(0, s.indexOf(':'));
                            // The "Traffic to " prefix must match the name that onClick and
                            // removePref rebuild to find this entry again.
                            setData(m, "Traffic to " + modName, s);
                        }
                    }
                    break;
                case REMINDERS:
                    savedModules = sharedPreferences.getStringSet("REMINDERS_PREFS", null);
                    if (savedModules != null) {
                        String[] array = savedModules.toArray(new String[savedModules.size()]);
                        for (String s : array) {
                            // Reminder entries split on ';' instead of ':'. For example, "x;y"
                            // gives the name "x".
                            String modName = s.substring(0, s.indexOf(';'));
                            setData(m, modName, s);
                        }
                    }
                    break;
                case FACT:
                    if (sharedPreferences.getBoolean("FACT_PREFS", false)) {
                        setData(m, "Fun Fact", null);
                    }
                    break;
            }
        }
    }

    /**
     * Appends one card to the end of dataSet, with its icon resolved from the module type.
     */
    private void setData(AggregatorSingleton.Modules modType, String modName, String savedModule) {
        dataSet.add(new ModuleData(getIconString(modType), modType, modName, savedModule));
    }

    /**
     * The icon stays an empty string for any module type not listed here.
     */
    private String getIconString(AggregatorSingleton.Modules moduleName) {
        String icon = "";
        switch (moduleName) {
            case WEATHER:
                icon = context.getResources().getString(R.string.weather_icon);
                break;
            case REDDIT:
                icon = context.getResources().getString(R.string.reddit_icon);
                break;
            case TWITTER:
                icon = context.getResources().getString(R.string.twitter_icon);
                break;
            case QUOTE:
                icon = context.getResources().getString(R.string.quote_icon);
                break;
            case HISTORY:
                icon = context.getResources().getString(R.string.history_icon);
                break;
            case COUNTDOWN:
                icon = context.getResources().getString(R.string.countdown_icon);
                break;
            case NEWS:
                icon = context.getResources().getString(R.string.news_icon);
                break;
            case NOTIFICATIONS:
                icon = context.getResources().getString(R.string.notifications_icon);
                break;
            case TRAFFIC:
                icon = context.getResources().getString(R.string.traffic_icon);
                break;
            case REMINDERS:
                icon = context.getResources().getString(R.string.check_icon);
                break;
            case FACT:
                icon = context.getResources().getString(R.string.fact_icon);
                break;
        }
        return icon;
    }

    /**
     * A card's saved entry is found by rebuilding its display name with the same rule setTileData
     * used. Only the first matching entry is removed, so if two entries give the same name, one of
     * them remains.
     */
    private void removePref(AggregatorSingleton.Modules modType, String modName) {
        switch (modType) {
            case WEATHER:
                sharedPreferences.edit().remove("WEATHER_PREFS").apply();
                break;
            case REDDIT:
                Set<String> currentSet = sharedPreferences.getStringSet("REDDIT_PREFS", null);
                if (currentSet != null) {
                    // The set returned by getStringSet must not be modified in place, so edits go
                    // to a copy that is then written back.
                    Set<String> copy = new HashSet<>(currentSet);
                    for (String mod : copy) {
                        if (mod.substring(mod.indexOf(':') + 1).equals(modName)) {
                            copy.remove(mod);
                            // The break also matters because removing from a HashSet during a
                            // for-each loop would throw ConcurrentModificationException on the
                            // next step.
                            break;
                        }
                    }
                    sharedPreferences.edit().putStringSet("REDDIT_PREFS", copy).apply();
                }
                break;
            case TWITTER:
                currentSet = sharedPreferences.getStringSet("TWITTER_PREFS", null);
                if (currentSet != null) {
                    Set<String> copy = new HashSet<>(currentSet);
                    for (String mod : copy) {
                        if (mod.substring(0, mod.indexOf(':')).equals(modName)) {
                            copy.remove(mod);
                            break;
                        }
                    }
                    sharedPreferences.edit().putStringSet("TWITTER_PREFS", copy).apply();
                }
                break;
            case QUOTE:
                sharedPreferences.edit().remove("QUOTE_PREFS").apply();
                break;
            case HISTORY:
                sharedPreferences.edit().remove("TDIH_PREFS").apply();
                break;
            case COUNTDOWN:
                currentSet = sharedPreferences.getStringSet("COUNTDOWN_PREFS", null);
                if (currentSet != null) {
                    Set<String> copy = new HashSet<>(currentSet);
                    for (String mod : copy) {
                        if (mod.substring(0, mod.lastIndexOf(':')).equals(modName)) {
                            copy.remove(mod);
                            break;
                        }
                    }
                    sharedPreferences.edit().putStringSet("COUNTDOWN_PREFS", copy).apply();
                }
                break;
            case NEWS:
                currentSet = sharedPreferences.getStringSet("NEWS_PREFS", null);
                if (currentSet != null) {
                    Set<String> copy = new HashSet<>(currentSet);
                    for (String mod : copy) {
                        if (mod.substring(mod.indexOf(':') + 1).equals(modName)) {
                            copy.remove(mod);
                            break;
                        }
                    }
                    sharedPreferences.edit().putStringSet("NEWS_PREFS", copy).apply();
                }
                break;
            case NOTIFICATIONS:
                //remove the notification preference switches
                sharedPreferences.edit().remove("NOTIFICATIONS_PREFS").apply();
                // Removing the module also clears the per-app keys that NLService defines, not
                // just the module flag.
                sharedPreferences.edit().remove(NLService.SAVED_LINKEDIN).apply();
                sharedPreferences.edit().remove(NLService.SAVED_INSTAGRAM).apply();
                sharedPreferences.edit().remove(NLService.SAVED_SNAPCHAT).apply();
                sharedPreferences.edit().remove(NLService.SAVED_FACEBOOK).apply();
                sharedPreferences.edit().remove(NLService.SAVED_MESSAGES).apply();
                sharedPreferences.edit().remove(NLService.SAVED_TWITTER).apply();
                break;
            case TRAFFIC:
                currentSet = sharedPreferences.getStringSet("TRAFFIC_PREFS", null);
                if (currentSet != null) {
                    Set<String> copy = new HashSet<>(currentSet);
                    for (String mod : copy) {
                        // the card's name is "Traffic to " + the entry's title
                        if (("Traffic to " + mod.substring(0, mod.indexOf(':'))).equals(modName)) {
                            copy.remove(mod);
                            break;
                        }
                    }
                    sharedPreferences.edit().putStringSet("TRAFFIC_PREFS", copy).apply();
                }
                break;
            case REMINDERS:
                currentSet = sharedPreferences.getStringSet("REMINDERS_PREFS", null);
                if (currentSet != null) {
                    Set<String> copy = new HashSet<>(currentSet);
                    for (String mod : copy) {
                        if (mod.substring(0, mod.indexOf(';')).equals(modName)) {
                            copy.remove(mod);
                            break;
                        }
                    }
                    sharedPreferences.edit().putStringSet("REMINDERS_PREFS", copy).apply();
                }
                break;
            case FACT:
                sharedPreferences.edit().remove("FACT_PREFS").apply();
                break;
        }
        // The count drops once per call, even when no stored entry matched.
        NewCreateModule.moduleCount--;
    }

    /**
     * The editor is detached before the item goes, then a full refresh rebinds every visible card
     * at its new position. An empty list brings back the alert.
     */
    private void removeFromDataSet(int i) {
        dataSet.get(i).settingsFrame.removeView(dataSet.get(i).settingsFrame.getChildAt(0));
        dataSet.remove(i);
        dataSetChange();
        if (dataSet.size() == 0) {
            addAlert();
        }
    }

    /**
     * A full refresh, so every visible card rebinds and gets new editor views and animations.
     */
    @UiThread
    public void dataSetChange() {
        notifyDataSetChanged();
    }

    @UiThread
    private void removeAlert() {
        // new Handler() binds to the calling thread's looper, so the removal runs later on that
        // thread. Removing a view that is not a child does nothing, which is why calling this on
        // every bind causes no error.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                moduleSelectionLayout.removeView(sadFace);
                moduleSelectionLayout.removeView(emptyAlert);

            }
        });
    }

    @UiThread
    private void addAlert() {
        // The alert views are added back at the end of moduleSelectionLayout, after removeAlert
        // has taken them out.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                moduleSelectionLayout.addView(sadFace);
                moduleSelectionLayout.addView(emptyAlert);
            }
        });
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Holds only the card root; onBindViewHolder looks up its child views on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parentView;

        public ViewHolder(View v) {
            super(v);
            parentView = v;
        }
    }

    /**
     * Every call inflates a new instance with a null root, so it has no LayoutParams until it is
     * added to a parent. The tag names the module type, and ModuleData.toString reads it. The
     * method returns null for types without a case.
     */
    public LinearLayout getSettingsLayout(AggregatorSingleton.Modules m) {
        LinearLayout settings = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (m) {
            case WEATHER:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_weather, null, false);
                settings.setTag("WEATHER");
                break;
            case REDDIT:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_reddit, null, false);
                settings.setTag("REDDIT");
                break;
            case TWITTER:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_twitter, null, false);
                settings.setTag("TWITTER");
                break;
            case COUNTDOWN:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_countdown, null, false);
                settings.setTag("COUNTDOWN");
                break;
            case NEWS:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_news, null, false);
                settings.setTag("NEWS");
                break;
            case NOTIFICATIONS:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_notification, null, false);
                settings.setTag("NOTIFICATIONS");
                break;
            case REMINDERS:
                settings = (LinearLayout) inflater.inflate(R.layout.fragment_reminders, null, false);
                settings.setTag("REMINDERS");
                break;
        }
        return settings;
    }

    public void loadSavedSettings(View v, final int position, TextView editCardTitle) {
        // Lets a module's editor close its own card: it clears isOpen, restores the remove icon's
        // clickability and runs the card's collapse animation, whose end resets the icon text and
        // may reopen the clock frame.
        SettingsAnimation s = new SettingsAnimation() {
            @Override
            public void collapse() {
                dataSet.get(position).isOpen = false;
                dataSet.get(position).timesIcon.setClickable(true);
                dataSet.get(position).settingsFrame.startAnimation(dataSet.get(position).collapse);
            }
        };

        ModuleData moduleData = dataSet.get(position);

        // Hand the settings view to the load logic of the module's type
        switch (dataSet.get(position).modType) {
            case WEATHER:
                Weather.loadLogic(v, context, s, editCardTitle, moduleData);
                break;
            case REDDIT:
                Reddit.loadLogic(v, context, dataSet.get(position).savedModule, s, (Activity) context, adView, editCardTitle, moduleData);
                break;
            case TWITTER:
                Twitter.loadLogic(v, context, dataSet.get(position).savedModule, s, (Activity) context, adView, editCardTitle, moduleData);
                break;
            case COUNTDOWN:
                Countdown.loadLogic(v, context, dataSet.get(position).savedModule, s, (Activity) context, adView, editCardTitle, moduleData);
                break;
            case NEWS:
                News.loadLogic(v, context, dataSet.get(position).savedModule, s, (Activity) context, adView, editCardTitle, moduleData);
                break;
            case NOTIFICATIONS:
                Notifications.loadLogic(v, context, s);
                break;
            case REMINDERS:
                Reminders.loadLogic(v, context, dataSet.get(position).savedModule, s, (Activity) context, adView, editCardTitle, moduleData);
                break;
        }
    }

    //Identify the index in the array List of data sets, for the editor that is currently open (if it exists)
    public int getEditorIndex() {
        // Returns the first open index, or -1 when none is open. Since toggleEditDialog keeps at
        // most one editor open, that first index is the only one.
        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).isOpen) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Per-card state. The saved fields come from setTileData, while timesIcon, settingsFrame, the
     * animations and the two sizes are filled on bind and stay null or zero until that position is
     * first bound.
     */
    public class ModuleData {
        String icon = "";
        AggregatorSingleton.Modules modType;
        String modName = "";
        String savedModule = "";
        TextView timesIcon;
        FrameLayout settingsFrame;
        boolean isOpen = false;
        Animation expand;
        Animation collapse;
        /**
         * Animation length in milliseconds, derived from targetHeight in onBindViewHolder.
         */
        int duration;
        /**
         * The editor's natural height in pixels, measured on bind. Both editor animations scale it
         * by interpolatedTime.
         */
        int targetHeight;

        public ModuleData(String icon, AggregatorSingleton.Modules modType, String modName, String savedModule) {
            this.icon = icon;
            this.modType = modType;
            this.modName = modName;
            this.savedModule = savedModule;
        }

        @Override
        public String toString() {
            // This needs a bind that left an editor in settingsFrame, because it reads the tag of
            // child 0.
            return modType + ", " + modName + ", " + savedModule + ", " + settingsFrame.getChildAt(0).getTag();
        }

    }
}
