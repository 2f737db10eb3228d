/*
 * Configuration screen for one widget, opened either by the system when the widget is placed or by
 * the widget itself. onCreate reads the widget ID and the launch flag, sets a cancelled result in
 * advance, lets the subclass load existing settings, and wires the OK and Cancel buttons. OK goes
 * through updateAppWidget, which reports success and starts the service with values from the
 * subclass. Both buttons then call onFinish and finish.
 */
package valrarix._engine30.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import valrarix._engine30.AppContext;
import valrarix._engine30.BaseWallpaperSettingsActivity;

public abstract class BaseAppWidgetConfigurationActivity extends BaseWallpaperSettingsActivity
{
   /**
    * Widget being configured. It is reset to INVALID_APPWIDGET_ID after a successful update, so
    * pressing OK again does nothing.
    */
   protected int widgetID = 0;
   
   protected int getConfigurationActivityLayoutResourceID()
   {
      return (AppContext.getResourceID("baseappwidget_configurationactivity", "layout"));
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      final Intent launchIntent = getIntent();
      boolean appWidgetLaunched = false;
      final Bundle launchIntentExtras = launchIntent.getExtras();
      if (launchIntentExtras != null)
      {
         // Without extras, widgetID stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID.
         widgetID = launchIntentExtras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         appWidgetLaunched  = launchIntentExtras.getBoolean("appWidgetLaunched", false);
      }
      
      if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
      {
         final Intent resultValue = new Intent();
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
         // The result stays cancelled unless OK is pressed. When a widget is being placed, a
         // cancelled result makes the host discard it.
         setResult(RESULT_CANCELED, resultValue);
      }
      else
      {
         setResult(RESULT_CANCELED);
         
         onFinish();
         // finish only schedules closing, so the rest of onCreate still runs, including the layout
         // and button setup.
         finish();
      }
      
      if (appWidgetLaunched)
      {
         initializeFromExistingAppWidget(launchIntent);
      }
      
      // The layout must contain views with the OK and Cancel button IDs looked up below.
      setContentView(getConfigurationActivityLayoutResourceID());
      
      final View okButton = findViewById(AppContext.getResourceID("baseappwidget_configurationactivity_ok_button", "id"));
      final View cancelButton = findViewById(AppContext.getResourceID("baseappwidget_configurationactivity_cancel_button", "id"));
      
      okButton.setOnClickListener
      (
         new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               updateAppWidget();
               
               onFinish();
               finish();
            }
         }
      );
      
      cancelButton.setOnClickListener
      (
         new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               onFinish();
               finish();
            }
         }
      );
   }
   
   protected abstract void initializeFromExistingAppWidget(Intent launchIntent);
   
   protected abstract void setAppWidgetUpdateIntentValues(Intent updateIntent);
   
   protected abstract Class<? extends BaseAppWidgetService> getAppWidgetServiceClass();
   
   /**
    * The OK result is set before the service starts. The update intent has no action, so the
    * service's fallback branch creates or refreshes the widget from these extras and then redraws
    * it.
    */
   protected void updateAppWidget()
   {
      if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
      {
         final Intent resultValue = new Intent();
         final Intent updateIntent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
         
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
         updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
         setResult(RESULT_OK, resultValue);
         
         setAppWidgetUpdateIntentValues(updateIntent);
         
         startService(updateIntent);
         
         widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
      }
   }
   
   /**
    * Hook run just before either button finishes the activity. By default it does nothing.
    */
   protected void onFinish()
   {
   }
}
