/*
 * Started service that holds every widget object of one provider in a sparse array keyed by widget
 * ID. onCreate builds a widget for each ID the system already has, registers for screen on and off
 * broadcasts, and starts a periodic tick if the screen is on. Each tick and each incoming intent
 * goes through onStartCommand. That method matches the enabled state to the screen, calls update
 * on all widgets, then dispatches by action: refresh views, remove widgets, route clicks, or
 * create or refresh one widget from the intent. One handler on the main looper runs both the tick
 * and the widgets' delayed single clicks.
 */
package valrarix._engine30.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.widget.RemoteViews;

import valrarix._engine30.AppContext;

public abstract class BaseAppWidgetService extends Service
{
   /**
    * The tick reposts itself before doing its work, so the next tick is scheduled whatever happens
    * here; disable removes it. The shared update intent carries no widget ID, so every widget of
    * the provider is redrawn.
    */
   private class AppWidgetServiceUpdater implements Runnable
   {
      @Override
      public void run()
      {
         updateHandler.postDelayed(this, getUpdateIntervalMS());
         
         onStartCommand(widgetUpdateIntent, 0, 0);
      }
   }
   
   /**
    * Screen off stops the tick and the pending clicks; screen on starts them again.
    */
   protected class BaseAppWidgetScreenStateReceiver extends BroadcastReceiver
   {
      protected final BaseAppWidgetService service;
      
      public BaseAppWidgetScreenStateReceiver(BaseAppWidgetService service)
      {
         this.service = service;
      }
      
      @Override
      public void onReceive(Context context, Intent intent)
      {
         if (TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction()))
         {
            service.disable();
         }
         else if (TextUtils.equals(Intent.ACTION_SCREEN_ON, intent.getAction()))
         {
            service.enable();
         }
      }
   }
   
   /**
    * Default tick period; subclasses can change it through getUpdateIntervalMS.
    */
   private static final long UPDATE_INTERVAL_MS = 5000;
   
   protected abstract BaseAppWidget createAppWidget(int widgetID);
   public abstract String getSingleClickActionForClickAction(String clickAction);
   protected abstract BaseAppWidget createAppWidgetFromIntent(int widgetID, Intent intent);
   protected abstract boolean isClickAction(String action);
   protected abstract boolean isSingleClickAction(String action);
   protected abstract void updateAppWidgetFromIntent(BaseAppWidget widget, Intent intent);
   protected abstract void deleteAppWidget(BaseAppWidget appWidget);
   protected abstract Class<? extends BaseAppWidgetProvider> getAppWidgetProviderClass();
   
   protected BaseAppWidgetScreenStateReceiver screenStateReceiver = null;
   protected final SparseArray<BaseAppWidget> appWidgets = new SparseArray<BaseAppWidget>();
   protected final AppWidgetServiceUpdater appWidgetServiceUpdater = new AppWidgetServiceUpdater();
   /**
    * True while the periodic tick is scheduled and the widgets are enabled.
    */
   protected boolean enabled = false;
   protected Handler updateHandler = null;
   protected PowerManager powerManager = null;
   protected Intent widgetUpdateIntent = null;
   protected AppWidgetManager appWidgetManager = null;
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // The service becomes the shared context, so the AppContext.getContext calls in the widget
      // helpers work.
      AppContext.setContext(this);
      
      // Using the main looper runs ticks and delayed clicks on the main thread.
      updateHandler = new Handler(getMainLooper());
      powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      widgetUpdateIntent = new Intent(AppContext.getContext(), this.getClass());
      widgetUpdateIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
      appWidgetManager = AppWidgetManager.getInstance(this);
      
      // Widgets placed before the service started get an object each, so their clicks and updates
      // are found in the map.
      final int[] widgetIDs = appWidgetManager.getAppWidgetIds
      (
         new ComponentName(AppContext.getContext(),
         getAppWidgetProviderClass())
      );
      
      for (int i = 0; i < widgetIDs.length; i++)
      {
         BaseAppWidget appWidget = createAppWidget(widgetIDs[i]);
         appWidgets.put(widgetIDs[i], appWidget);
      }

      screenStateReceiver = new BaseAppWidgetScreenStateReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      registerReceiver(screenStateReceiver, filter);

      // Without a PowerManager the screen state is unknown, so the service is enabled
      // unconditionally.
      if (powerManager != null)
      {
         if (powerManager.isScreenOn())
         {
            enable();
         }
      }
      else
      {
         enable();
      }
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
      
      // Disabling first removes the tick and the pending clicks before the receiver is
      // unregistered.
      disable();
      unregisterReceiver(screenStateReceiver);
   }
   
   @Override
   public IBinder onBind(Intent intent)
   {
      // Only started, never bound.
      return (null);
   }
   
   @Override
   public synchronized int onStartCommand(Intent intent, int flags, int startId)
   {
      final long currentTimeMS = System.currentTimeMillis();
      final String action = intent != null ? intent.getAction() : null;
      
      // Matches the enabled state to the screen on every intent, in case a screen broadcast was
      // missed.
      if (powerManager != null)
      {
         if (enabled)
         {
            if (!powerManager.isScreenOn())
            {
               disable();
            }
         }
         else
         {
            if (powerManager.isScreenOn())
            {
               enable();
            }
         }
      }
      
      // All widgets are updated on every intent, ticks and clicks included, before the intent is
      // dispatched.
      update(currentTimeMS);
      
      if (intent != null)
      {
         final int appWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         final int[] appWidgetIDs = intent.getIntArrayExtra("appWidgetIDs");
         
         // The target is chosen in order: a single ID extra, then the appWidgetIDs array, then
         // every ID of the provider. IDs with no widget object are skipped.
         if (TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE"))
         {
            if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
               final int[] updateWidgetIDs = { appWidgetID };
               updateWidgetViews(updateWidgetIDs, currentTimeMS);
            }
            else if (appWidgetIDs != null)
            {
               updateWidgetViews(appWidgetIDs, currentTimeMS);
            }
            else
            {
               updateWidgetViews
               (
                  appWidgetManager.getAppWidgetIds
                  (
                     new ComponentName(AppContext.getContext(), getAppWidgetProviderClass()))
                  , 
                  currentTimeMS
               );
            }
         }
         else if (TextUtils.equals(action, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS"))
         {
            // Widgets that are not in the map are ignored. Each removed widget is taken out of the
            // map before deleteAppWidget runs.
            final int[] removeWidgetIDs = intent.getIntArrayExtra("appWidgetIDs");
            if (removeWidgetIDs != null)
            {
               for (int i = 0; i < removeWidgetIDs.length; i++)
               {
                  final BaseAppWidget removeWidget = appWidgets.get(removeWidgetIDs[i]);
                  if (removeWidget != null)
                  {
                     appWidgets.remove(removeWidgetIDs[i]);
                     deleteAppWidget(removeWidget);
                  }
               }
            }
         }
         else
         {
            // Clicks only reach widgets that are already in the map; unknown IDs are ignored.
            if (isClickAction(action))
            {
               BaseAppWidget appWidget = appWidgets.get(appWidgetID);
               if (appWidget != null)
               {
                  appWidget.processClick(this, action);
               }
            }
            else if (isSingleClickAction(action))
            {
               BaseAppWidget appWidget = appWidgets.get(appWidgetID);
               if (appWidget != null)
               {
                  appWidget.processSingleClick(this, action);
               }
            }
            else if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
               int[] updateWidgetIDs = { appWidgetID };
               BaseAppWidget appWidget = appWidgets.get(appWidgetID);
               
               if (appWidget == null)
               {
                  appWidget = createAppWidgetFromIntent(appWidgetID, intent);
               }
               else
               {
                  updateAppWidgetFromIntent(appWidget, intent);
               }
               
               // put replaces the existing entry under the same ID, then only that widget is
               // redrawn.
               appWidgets.put(appWidgetID, appWidget);
               updateWidgetViews(updateWidgetIDs, currentTimeMS);
            }
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   protected long getUpdateIntervalMS()
   {
      return UPDATE_INTERVAL_MS;
   }
   
   /**
    * Does nothing if called before onCreate has created the handler.
    */
   public void sendDelayedTask(Runnable task, long delayMS)
   {
      if (updateHandler != null)
      {
         updateHandler.postDelayed(task, delayMS);
      }
   }
   
   public void cancelDelayedTask(Runnable task)
   {
      if (updateHandler != null)
      {
         updateHandler.removeCallbacks(task);
      }
   }
   
   /**
    * The first tick lines up with the next interval boundary. Each enabled widget is then told to
    * enable, and the flag guards against a double schedule.
    */
   public synchronized void enable()
   {
      if (!enabled)
      {
         final long updateIntervalMS = getUpdateIntervalMS();
         if (updateIntervalMS > 0)
         {
            Time time = new Time();
            time.setToNow();
            
            // Align the first update with the next interval boundary of the current minute
            final long secondsMS = time.second * 1000;
            // With the 5000 ms interval at second 12, 12000 % 5000 = 2000, so the first tick comes
            // 3000 ms later at second 15. Exactly on second 15 it waits a full 5000 ms. A zero or
            // negative interval skips the periodic tick.
            final long offsetMS = updateIntervalMS - (secondsMS % updateIntervalMS);
            
            if (updateHandler != null)
            {
               updateHandler.postDelayed(appWidgetServiceUpdater, offsetMS);
            }
         }
         
         for (int i = 0; i < appWidgets.size(); i++)
         {
            BaseAppWidget appWidget = appWidgets.valueAt(i);
            if (appWidget != null)
            {
               appWidget.enable(this);
            }
         }
         
         enabled = true;
      }
   }
   
   public synchronized void disable()
   {
      // Removing the tick and disabling each widget cancels all pending work on the handler that
      // this service and its widgets scheduled.
      if (enabled)
      {
         if (updateHandler != null)
         {
            updateHandler.removeCallbacks(appWidgetServiceUpdater);
         }
         
         for (int i = 0; i < appWidgets.size(); i++)
         {
            BaseAppWidget appWidget = appWidgets.valueAt(i);
            if (appWidget != null)
            {
               appWidget.disable(this);
            }
         }
         
         enabled = false;
      }
   }
   
   public void updateAppWidget(int appWidgetID, RemoteViews appWidgetView)
   {
      // Skips the call when the manager is missing or the ID is invalid.
      if ((appWidgetManager != null) && (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID))
      {
         appWidgetManager.updateAppWidget(appWidgetID, appWidgetView);
      }
   }
   
   protected void update(long currentTimeMS)
   {
      for (int i = 0; i < appWidgets.size(); i++)
      {
         BaseAppWidget appWidget = appWidgets.valueAt(i);
         if (appWidget != null)
         {
            appWidget.update(this, currentTimeMS);
         }
      }
   }
   
   /**
    * IDs without a widget object are skipped, so passing stale system IDs is harmless.
    */
   protected void updateWidgetViews(int[] widgetIDs, long currentTimeMS)
   {
      for (int i = 0; i < widgetIDs.length; i++)
      {
         final BaseAppWidget appWidget = appWidgets.get(widgetIDs[i]);
         if (appWidget != null)
         {
            appWidget.updateView(this, currentTimeMS);
         }
      }
   }
}
