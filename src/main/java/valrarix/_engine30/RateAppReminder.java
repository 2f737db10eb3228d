/*
 * Counts app launches in shared preferences and, once both a launch count and a number of days
 * since the first recorded launch are reached, shows a dialog built in code with rate, remind and
 * decline buttons. app_launched stores the title and thresholds in static fields, updates the
 * counters through one editor and passes that editor to showRateDialog, whose button handlers
 * later write to it again. Rate and decline set the dontshowagain flag that makes app_launched
 * return false at once; remind zeroes both counters so the cycle starts over. When a listener is
 * given, it is called after the dialog is dismissed.
 */
package valrarix._engine30;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Displays a prompt asking the user to rate the app once it has been launched
 * a given number of times and a given number of days have passed since the
 * first launch. An optional listener is notified of the pressed button.
 */
public class RateAppReminder
{
  
  ///////////////////////// PUBLIC FACEXPOSED DEFINITIONS ///////////////////////
  
  public interface ButtonPressListener
  {
    void onRateButtonPressed();
    void onDontShowButtonPressed();
    void onRemindButtonPressed();
  }
  
  ///////////////////////// PUBLIC FACEXPOSED FUNCTIONS /////////////////////////

  public static boolean app_launched( Context mContext, String app_title, int days_until_prompt, int launches_until_prompt )
  {
    // Same as the five-argument form with no listener, so button presses are only recorded in
    // preferences.
    return app_launched(mContext, app_title, days_until_prompt, launches_until_prompt, null);
  }
  
  public static boolean app_launched( Context mContext, String app_title, int days_until_prompt, int launches_until_prompt, ButtonPressListener bpListener )
  {
    int sdk = Build.VERSION.SDK_INT;
    // API 11 and later get the multi-process flag; older versions fall back to private mode.
    int mode = (sdk >= 11) ? 0x00000004 /* MODE_MULTI_PROCESS */ : Context.MODE_PRIVATE;
    
    SharedPreferences prefs = mContext.getSharedPreferences("apprater", mode);
    if (prefs.getBoolean("dontshowagain", false))
    {
      // Once the prompt was rated or declined, returns without counting the launch or touching any
      // preference.
      return false;
    }

    SharedPreferences.Editor editor = prefs.edit();

    // Stored statically because showRateDialog reads APP_TITLE rather than taking a title; calling
    // showRateDialog directly before any app_launched shows an empty title.
    APP_TITLE = app_title;
    DAYS_UNTIL_PROMPT = days_until_prompt;
    LAUNCHES_UNTIL_PROMPT = launches_until_prompt;

    // Increment launch counter
    long launch_count = prefs.getLong("launch_count", 0) + 1;
    editor.putLong("launch_count", launch_count);

    // Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // Zero means no first launch is recorded, either on the very first call or after resetUsage;
    // the current time then becomes the start of the waiting period.
    if (date_firstLaunch == 0)
    {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    boolean r = false;
    if (launch_count >= LAUNCHES_UNTIL_PROMPT)
    {
      // The 24L makes the product long, so large day counts do not overflow int; for 3 days the
      // wait is 259,200,000 ms after the first launch.
      if (System.currentTimeMillis() >= date_firstLaunch +
          (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000))
      {
        r = true;
        showRateDialog(mContext, editor, bpListener);
      }
    }

    // Committed after the dialog is shown, because show does not wait for a button press; the
    // counter update is saved whether or not the prompt appeared.
    editor.commit();
    return r;
  }

  public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final ButtonPressListener bpListener)
  {
    final Dialog dialog = new Dialog(mContext);
    
    Resources res = mContext.getResources();
    String title = APP_TITLE;
    final String packageName = mContext.getPackageName();
    
    dialog.setTitle("Rate " + title);
    
    TextView tv = (TextView)dialog.findViewById(android.R.id.title);
    tv.setSingleLine(false);
    
    LinearLayout ll = new LinearLayout(mContext);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    
    // message
    tv = new TextView(mContext);
    tv.setText(	res.getString(R.string.rate_enjoy) + " " +
    			title + " " +
    			res.getString(R.string.rate_support));
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(7, 0, 7, 5);
    tv.setTextColor(Color.WHITE);
    tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    ll.addView(tv);

    // rate
    Button b1 = new Button(mContext);
    b1.setText("Rate " + title);
    b1.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        try
        {
          // When no activity handles the market URI, the exception is swallowed and the rest of
          // the handler still runs, so the prompt is still turned off.
          mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException e)
        {
          // No app handles the market URI scheme on this device.
        }
        if (editor != null)
        {
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }
        dialog.dismiss();
        if (null != bpListener)
        {
          bpListener.onRateButtonPressed();
        }
      }
    });
    b1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    ll.addView(b1);
    
    // remind
    Button b2 = new Button(mContext);
    b2.setText(res.getString(R.string.rate_remind));
    b2.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Zeroes both counters, so the next app_launched records a fresh first-launch time and
        // counting restarts from one.
        resetUsage(editor);
        dialog.dismiss();
        if (null != bpListener)
        {
          bpListener.onRemindButtonPressed();
        }
      }
    });
    b2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    ll.addView(b2);

    // no
    Button b3 = new Button(mContext);
    b3.setText(res.getString(R.string.rate_no));
    b3.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (editor != null)
        {
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }
        dialog.dismiss();
        if (null != bpListener)
        {
          bpListener.onDontShowButtonPressed();
        }
      }
    });
    b3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    ll.addView(b3);

    // add stuff to view
    dialog.setContentView(ll);
    dialog.show();
  }
  
  ///////////////////////// PRIVATE DEFINITIONS /////////////////////////////////

  private static int DAYS_UNTIL_PROMPT;
  private static int LAUNCHES_UNTIL_PROMPT;
  private static String APP_TITLE = "";

  private static void resetUsage(SharedPreferences.Editor editor)
  {
    if (null == editor) return;
    editor.putLong("launch_count", 0);
    editor.putLong("date_firstlaunch", 0);
    editor.commit();
  }
  
}
