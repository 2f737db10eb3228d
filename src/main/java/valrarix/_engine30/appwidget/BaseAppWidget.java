/*
 * Base class for one home-screen widget that is driven by an app widget service. The service calls
 * update and updateView on it and passes click actions to processClick, which tells single clicks
 * from double clicks by timing and delays the single click through the service's handler. The
 * inner CustomTextBitmap holds a bitmap, a canvas and one shared paint. Its styled drawing calls
 * change the paint for one call and then restore it, and the finished bitmap is placed in a
 * RemoteViews image view. The other helpers build intents that carry the widget ID, to refresh the
 * widget through the service, open the configuration activity or make click PendingIntents.
 */
package valrarix._engine30.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.RemoteViews;

import valrarix._engine30.AppContext;

public abstract class BaseAppWidget
{
   /**
    * Callback that lets a caller add its own extras to an intent just before it is sent. It is
    * applied last, after the widget ID and any other extras, so it can override them.
    */
   protected static interface BaseAppWidgetAddIntentExtras
   {
      public void addExtras(Intent intent);
   }
   
   /**
    * Offscreen surface for drawing text into a widget image. Every draw uses the same Paint, so
    * the overloads that take per-call styling save the paint first and restore it afterwards, and
    * later plain drawText calls keep their defaults.
    */
   protected class CustomTextBitmap
   {
      final Bitmap bitmap;
      final Canvas canvas;
      final Paint paint;
      
      public CustomTextBitmap(int width, int height, boolean drawBorder)
      {
         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         canvas = new Canvas(bitmap);
         
         paint = new Paint();
         paint.setAntiAlias(true);
         paint.setSubpixelText(true);
         paint.setStyle(Paint.Style.FILL);
         paint.setColor(Color.WHITE);
         // The default text size equals the bitmap height in pixels, so a 40-pixel-high bitmap
         // starts with 40-pixel text.
         paint.setTextSize(height);
         paint.setTextAlign(Paint.Align.CENTER);
         
         // The red outline is drawn once, before any text, so later text lies on top of it. The
         // 10-pixel stroke is centred on the bitmap edges, so about half of it falls outside the
         // bitmap.
         if (drawBorder)
         {
            Paint labelLinePaint = new Paint();
            labelLinePaint.setStyle(Paint.Style.STROKE);
            labelLinePaint.setStrokeWidth(10.0f);
            labelLinePaint.setColor(Color.RED);
            canvas.drawRect(0, 0, width, height, labelLinePaint);
         }
      }
      
      public void setTextColor(int textColor)
      {
         paint.setColor(textColor);
      }
      
      public void setTextSize(float textSize)
      {
         paint.setTextSize(textSize);
      }
      
      public void setTextAlign(Paint.Align alignment)
      {
         paint.setTextAlign(alignment);
      }
      
      public void setAlpha(int alpha)
      {
         paint.setAlpha(alpha);
      }
      
      /**
       * A null typeface is ignored and the current one stays.
       */
      public void setTypeface(Typeface typeface)
      {
         if (typeface != null)
         {
            paint.setTypeface(typeface);
         }
      }
      
      /**
       * The rotation stays on the canvas matrix, so every later draw is also rotated. Nothing here
       * restores it.
       */
      public void rotate(float degrees, float px, float py)
      {
         canvas.rotate(degrees, px, py);
      }
      
      public void drawText(String text, float x, float y)
      {
         canvas.drawText(text, x, y, paint);
      }
      
      /**
       * Color, size, alignment and typeface are saved, overridden for this one draw, then put
       * back. A null typeface leaves the current one in place.
       */
      public void drawText(String text, float x, float y, int textColor, float textSize, Paint.Align textAlign, Typeface textTypeface)
      {
         final int restoreTextColor = this.paint.getColor();
         final float restoreTextSize = this.paint.getTextSize();
         final Paint.Align restoreTextAlign = this.paint.getTextAlign();
         final Typeface restoreTextTypeface = this.paint.getTypeface();
         
         this.paint.setColor(textColor);
         this.paint.setTextSize(textSize);
         this.paint.setTextAlign(textAlign);
         
         if (textTypeface != null)
         {
            this.paint.setTypeface(textTypeface);
         }
         
         drawText(text, x, y);
         
         this.paint.setColor(restoreTextColor);
         this.paint.setTextSize(restoreTextSize);
         this.paint.setTextAlign(restoreTextAlign);
         this.paint.setTypeface(restoreTextTypeface);
      }
      
      /**
       * The alpha is folded into the top byte of the colour because the delegated call's setColor
       * replaces the paint alpha. For example, 0xFF336699 with alpha 128 becomes 0x80336699. Only
       * the low 8 bits of textAlpha are used.
       */
      public void drawText(String text, float x, float y, int textColor, float textSize, Paint.Align textAlign, Typeface textTypeface, int textAlpha)
      {
         final int restoreTextAlpha = this.paint.getAlpha();
         this.paint.setAlpha(textAlpha);
         
         drawText(text, x, y, (textColor & 0x00FFFFFF) | ((textAlpha & 0xFF) << 24), textSize, textAlign, textTypeface);
         
         this.paint.setAlpha(restoreTextAlpha);
      }
      
      public void getTextBounds(String text, Rect bounds)
      {
         // Measures with whatever size and typeface the paint currently has, and fills bounds
         // relative to the text origin.
         paint.getTextBounds(text, 0, text.length(), bounds);
      }
      
      /**
       * Measures as the text would look at the given size and typeface without changing the paint
       * for later draws. Colour and alignment are not involved.
       */
      public void getTextBounds(String text, float textSize, Typeface textTypeface, Rect bounds)
      {
         final float restoreTextSize = this.paint.getTextSize();
         final Typeface restoreTextTypeface = this.paint.getTypeface();
         
         this.paint.setTextSize(textSize);
         if (textTypeface != null)
         {
            this.paint.setTypeface(textTypeface);
         }
         
         getTextBounds(text, bounds);
         
         this.paint.setTextSize(restoreTextSize);
         this.paint.setTypeface(restoreTextTypeface);
      }
      
      /**
       * The bitmap is handed over as it is, so all drawing should be finished before this call.
       */
      public void setToImageView(RemoteViews rootView, int imageViewID)
      {
         rootView.setImageViewBitmap(imageViewID, bitmap);
      }
   }
   
   /**
    * Window in milliseconds within which a second click counts as a double click. Subclasses can
    * change it through getDoubleClickMS.
    */
   private static final long DOUBLE_CLICK_MS = 500;
   /**
    * Called while the configuration launch intent is built, so the subclass can put its current
    * settings into it.
    */
   protected abstract void setAppWidgetValuesForConfigurationActivity(Intent intent);
   
   protected boolean enabled = true;
   /**
    * Pending delayed single click, or null when none is waiting.
    */
   protected Runnable singleClickRunnable = null;
   /**
    * Time of the previous click. Starting at 0 means the first click is never taken as a double
    * click.
    */
   protected long lastWidgetClickTime = 0;
   
   protected final int widgetID;
   
   public BaseAppWidget(int widgetID)
   {
      this.widgetID = widgetID;
   }
   
   public int getWidgetID()
   {
      return (this.widgetID);
   }
   
   public abstract void update(BaseAppWidgetService widgetService, long currentTimeMS);
   public abstract void updateView(BaseAppWidgetService widgetService, long currentTimeMS);
   
   /**
    * When the service maps the action to a single-click action, the first click posts a runnable
    * for 500 ms later. A second click within that window cancels it and runs handleDoubleClick
    * instead. Clicks at 1000 and 1300 ms differ by 300, which is within 500, so they make a double
    * click. Clicks at 1000 and 1600 ms differ by 600; the first runnable has already fired at 1500
    * and cleared itself, so the second click schedules a new one.
    */
   public void processClick(BaseAppWidgetService widgetService, String action)
   {
      final long currentTime = System.currentTimeMillis();
      final String singleClickAction = widgetService.getSingleClickActionForClickAction(action);
      
      // With no mapped single-click action, the click is handled at once with no double-click
      // detection, and any still-pending delayed click is cancelled first.
      if (!TextUtils.isEmpty(singleClickAction))
      {
         // A second click within the double-click window cancels the pending single click
         if ( (currentTime - lastWidgetClickTime) <= getDoubleClickMS() )
         {
            if (singleClickRunnable != null)
            {
               widgetService.cancelDelayedTask(singleClickRunnable);
               singleClickRunnable = null;
            }
            
            handleDoubleClick(action);
         }
         else
         {
            // Stops a second delayed click from being scheduled while one is still pending.
            if (singleClickRunnable == null)
            {
               final Intent singleClickIntent = new Intent(singleClickAction);
               singleClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
               
               singleClickRunnable = new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // Runs on the service's handler and sends the intent back through
                     // onStartCommand, so it follows the same routing as an external intent and
                     // reaches processSingleClick.
                     widgetService.onStartCommand(singleClickIntent, 0, 0);
                  }
               };
               
               widgetService.sendDelayedTask(singleClickRunnable, getDoubleClickMS());
            }
         }
      }
      else
      {
         if (singleClickRunnable != null)
         {
            widgetService.cancelDelayedTask(singleClickRunnable);
            singleClickRunnable = null;
         }
         
         processSingleClick(widgetService, action);
      }
      
      // This is updated on every click, double clicks included. Clicks at 1000, 1300 and 1600 ms
      // therefore give two double clicks.
      lastWidgetClickTime = currentTime;
   }
   
   public void processSingleClick(BaseAppWidgetService widgetService, String action)
   {
      // Clearing the reference first lets the next slow click schedule a new delayed click.
      singleClickRunnable = null;
      handleSingleClick(action);
   }
   
   public void enable(BaseAppWidgetService widgetService)
   {
      if (!enabled)
      {
         enabled = true;
      }
   }
   
   /**
    * Cancels any pending delayed single click, so a click made just before the screen turns off is
    * dropped.
    */
   public void disable(BaseAppWidgetService widgetService)
   {
      if (enabled)
      {
         if (singleClickRunnable != null)
         {
            widgetService.cancelDelayedTask(singleClickRunnable);
            singleClickRunnable = null;
         }
         
         enabled = false;
      }
   }
   
   protected long getDoubleClickMS()
   {
      return (DOUBLE_CLICK_MS);
   }
   
   protected abstract void handleDoubleClick(String action);
   protected abstract void handleSingleClick(String action);
   protected abstract Class<? extends BaseAppWidgetService> getAppWidgetServiceClass();
   protected abstract Class<? extends BaseAppWidgetConfigurationActivity> getAppWidgetConfigurationActivityClass();
   
   protected void updateAppWidget()
   {
      updateAppWidget(null);
   }
   
   protected void updateAppWidget(BaseAppWidgetAddIntentExtras addIntentExtras)
   {
      // Sends the update action to this widget's own service. Because the widget ID extra is set,
      // the service redraws only this widget.
      final Intent updateIntent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
      updateIntent.setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE");
      updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
      
      if (addIntentExtras != null)
      {
         addIntentExtras.addExtras(updateIntent);
      }
      
      AppContext.getContext().startService(updateIntent);
   }
   
   protected void launchAppWidgetConfigurationActivity()
   {
      launchAppWidgetConfigurationActivity(null);
   }
   
   protected void launchAppWidgetConfigurationActivity(BaseAppWidgetAddIntentExtras addIntentExtras)
   {
      Intent launchIntent = new Intent(AppContext.getContext(), getAppWidgetConfigurationActivityClass());
      // The new-task flag is needed because the activity is started from an application context,
      // not from an activity.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
      // The configuration activity reads this flag to decide whether to load the existing widget's
      // settings.
      launchIntent.putExtra("appWidgetLaunched", true);
      setAppWidgetValuesForConfigurationActivity(launchIntent);
      
      if (addIntentExtras != null)
      {
         addIntentExtras.addExtras(launchIntent);
      }
      
      AppContext.getContext().startActivity(launchIntent);
   }
   
   protected PendingIntent getAppWidgetClickIntent(String action)
   {
      return (getAppWidgetClickIntent(action, null));
   }
   
   /**
    * Returns null for a null or empty action. The widget ID is used as the request code, so each
    * widget gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of a matching
    * one that already exists.
    */
   protected PendingIntent getAppWidgetClickIntent(String action, BaseAppWidgetAddIntentExtras addIntentExtras)
   {
      PendingIntent clickIntent = null;
      
      if (!TextUtils.isEmpty(action))
      {
         Intent launchIntent = new Intent(AppContext.getContext(), getAppWidgetServiceClass());
         launchIntent.setAction(action);
         launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
         
         if (addIntentExtras != null)
         {
            addIntentExtras.addExtras(launchIntent);
         }
         
         clickIntent = PendingIntent.getService(AppContext.getContext(), widgetID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      
      return (clickIntent);
   }
}
