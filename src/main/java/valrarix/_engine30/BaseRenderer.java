/*
 * Base for renderers that tracks the GL surface size, an optional offset that shrinks the drawn
 * area, display-mode flags and a RenderManager whose mesh, texture and shader managers it unloads
 * on destroy. The host calls onContextChangedInternal and onSurfaceChanged; both reset the GL
 * viewport and then call overridable hooks, and subclasses draw in onDrawFrame. The empty on*
 * methods are hooks for input, sensor, wallpaper and device events. context and rm are initialized
 * as fields, so AppContext.setContext must have run before a renderer is constructed.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class BaseRenderer implements BatteryCheckTask.BatteryCheckListener {
   private int surfaceWidth = 0;  // current GL surface width
   private int surfaceHeight = 0; // current GL surface height

   private int surfaceOffsetX = 0;
   private int surfaceOffsetY = 0;

   private boolean hasGLContext = false;
   private boolean isPreview = true;
   private boolean isWearApp = false;
   private boolean isRoundDisplay = false;
   private boolean usesLowBitAmbientMode = false;
   private boolean displayFullFrame = true;

   protected final Context context = AppContext.getContext();
   protected final RenderManager rm = new RenderManager(this);

   /**
    * Create a new render for an activity or app
    */
   public BaseRenderer() {
   }

   /**
    * Kept for compatibility; the given context is ignored.
    */
   @Deprecated
   public BaseRenderer( final Context context ) {
      this();
   }

   public void onDestroy() {
      rm.meshManager.unload();
      rm.texManager.unload();
      rm.shaderManager.unload();
   }

   public void setPreview( boolean isPreview ) {
      this.isPreview = isPreview;
   }

   /**
    * Switching mode reapplies the viewport and calls onSizeChanged at once; setting the same mode
    * again does nothing.
    */
   public final void setDisplayFullFrame( boolean displayFullFrame ) {
      boolean differentFrames = this.displayFullFrame != displayFullFrame;
      this.displayFullFrame = displayFullFrame;
      if( differentFrames ) {
         setGLViewport();
         onSizeChanged();
      }
   }

   public void setWearApp( boolean isWearApp )
   {
      this.isWearApp = isWearApp;
   }

   public void setRoundDisplay( boolean isRoundDisplay )
   {
      this.isRoundDisplay = isRoundDisplay;
   }

   public void setLowBitAmbientMode( boolean usesLowBitAmbientMode ) {
      this.usesLowBitAmbientMode = usesLowBitAmbientMode;
   }
   /**
    * Offsets are always stored, but the viewport is reapplied only when a GL context exists and
    * offset mode is active. Otherwise they take effect at the next setGLViewport.
    */
   public void setViewportOffsets( int x, int y )
   {
      boolean offsetsChanged = (surfaceOffsetX != x || surfaceOffsetY != y);
      surfaceOffsetX = x;
      surfaceOffsetY = y;

      if( hasGLContext && offsetsChanged && !displayFullFrame ) {
         setGLViewport();
         onSizeChanged();
      }
   }

   ////////////////////////////////////////////////////////////////////////////////

   public void onResume() { }
   public void onPause() { }

   /**
    * The RenderManager reacts first and the viewport is set next, so the subclass hook runs after
    * both.
    */
   public final void onContextChangedInternal() {
      hasGLContext = true;
      rm.onContextChanged();

      setGLViewport();
      onContextChanged();
   }

   /**
    * A repeated call with an unchanged size does nothing, so onSizeChanged fires only on a real
    * resize; the first real size also marks the GL context as present.
    */
   public final void onSurfaceChanged( final int renderWidth, final int renderHeight ) {
      if( renderWidth != surfaceWidth || renderHeight != surfaceHeight ) {
         Utility.logD("BaseRenderer.onSurfaceChanged( " + renderWidth + ", " + renderHeight + " )");
         surfaceWidth = renderWidth;
         surfaceHeight = renderHeight;

         hasGLContext = true;

         setGLViewport();
         onSizeChanged();
      }
   }

   public abstract void onDrawFrame();

   public final GL20ConfigChooser getConfigChooser() {
      return createConfigChooser();
   }

   ////////////////////////////////////////////////////////////////////////////////

   protected void onSizeChanged() { }
   public void onContextChanged() { }

   public float getRenderFrequencyMax() { return 1080.0f; }
   public void onTouch(float x, float y, int action) { }
   public void onMultiTouch(float x, float y, int i, int action) { }
   public void onOffsetsChanged(float x, float y ) { }
   public void onOffsetsDeltaChanged(float x, float y ) { }
   public void onSimulatedOffsetsChanged(float x, float y ) { }
   public void onSimulatedOffsetsDeltaChanged(float x, float y ) { }
   public void onAccelerometerChanged(Vector3 g_vec, Vector3 lg_vec) { }
   public void onCompassChanged(float x, float y, float z) { }
   public void onOrientationChanged(float radians) { }
   public void onShakeEvent() { }
   public void onWallpaperSet() { }

   public void onAmbientModeChanged( boolean inAmbientMode ) { }

   @Override
   public void onBatteryChanged( float level, boolean isCharging ) { }

   public void onPeekCardPositionUpdate( Rect rect ) { }
   public void onPhoneBatteryChanged( float level, boolean isCharging ) { }

   ////////////////////////////////////////////////////////////////////////////////

   @SuppressWarnings("unused")
   public final int surfaceWidth() {
      // In offset mode the usable size is the surface minus the offset; for example, a 1080-wide
      // surface with offset 100 reports 980.
      return (displayFullFrame) ? surfaceWidth : (surfaceWidth-surfaceOffsetX);
   }

   @SuppressWarnings("unused")
   public final int surfaceHeight() {
      return (displayFullFrame) ? surfaceHeight : (surfaceHeight-surfaceOffsetY);
   }

   @SuppressWarnings("unused")
   public final float surfaceAspectRatio() {
      // This uses float division, so before the first surface size arrives (0 by 0) the result is
      // NaN rather than an exception.
      return (displayFullFrame) ? ((float)surfaceWidth / (float)surfaceHeight) :
              ((float)(surfaceWidth-surfaceOffsetX) / (float)(surfaceHeight-surfaceOffsetY));
   }

   @SuppressWarnings("unused")
   public final int surfaceOffsetX() {
      return surfaceOffsetX;
   }

   @SuppressWarnings("unused")
   public final int surfaceOffsetY() {
      return surfaceOffsetY;
   }

   /**
    * A square surface counts as portrait.
    */
   protected final boolean isLandscape() {
      return ( surfaceWidth() > surfaceHeight() );
   }

   protected final boolean isPortrait() {
      return !isLandscape();
   }

   @SuppressWarnings("unused")
   public boolean isPreview()
   {
      return isPreview;
   }

   public boolean isWearApp()
   {
      return isWearApp;
   }

   @SuppressWarnings("unused")
   public boolean isRoundDisplay()
   {
      return isRoundDisplay;
   }

   public boolean usesLowBitAmbientMode() {
      return usesLowBitAmbientMode;
   }

   @SuppressWarnings("unused")
   public Bitmap getScreenshot() {
      return Utility.glScreenshot( 0, 0, surfaceWidth(), surfaceHeight() );
   }

   protected GL20ConfigChooser createConfigChooser()
   {
      return new GL20ConfigChooser();
   }

   /**
    * In offset mode the viewport starts at the offset and reaches the far edges; for example, a
    * 1080x1920 surface with offsets 100, 200 gives glViewport(100, 200, 980, 1720).
    */
   private void setGLViewport() {
      if( displayFullFrame ) {
         GL20.gl.glViewport( 0, 0, surfaceWidth, surfaceHeight );
      } else {
         GL20.gl.glViewport( surfaceOffsetX, surfaceOffsetY, surfaceWidth-surfaceOffsetX, surfaceHeight-surfaceOffsetY );
      }
   }
}
