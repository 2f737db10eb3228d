package valrarix._engine30.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system's widget broadcasts and hands them to the widget service: updates as
 * ACTION_APPWIDGET_UPDATE and deletions as ACTION_REMOVE_APPWIDGETS, each with the widget IDs in
 * the int[] extra "appWidgetIDs".
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider
{
   protected abstract Class<? extends BaseAppWidgetService> getAppWidgetServiceClass();

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      startService(context, "valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE", appWidgetIds);
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds)
   {
      super.onDeleted(context, appWidgetIds);
      startService(context, "valrarix._engine30.appwidget.ACTION_REMOVE_APPWIDGETS", appWidgetIds);
   }

   private void startService(Context context, String action, int[] appWidgetIds)
   {
      final Intent intent = new Intent(context, getAppWidgetServiceClass());
      intent.setAction(action);
      intent.putExtra("appWidgetIDs", appWidgetIds);
      context.startService(intent);
   }
}
