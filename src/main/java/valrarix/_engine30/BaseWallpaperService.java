/*
 * A live wallpaper service that builds one renderer and one renderer thread when the service is
 * created, and shares both with every engine the system requests, such as a preview and the
 * installed wallpaper. Each engine hands its surface to the thread through an EGL surface holder,
 * resumes the thread on becoming visible and pauses it on hiding if it was the last engine shown.
 * Touch drags become emulated horizontal scroll offsets, used while the launcher's offsets stay at
 * their first value, and all pointers are forwarded to the renderer. Accelerometer, shake,
 * compass, orientation and battery inputs are switched on by setters that create listeners lazily,
 * and sensors are registered only when the engine becomes visible.
 */
package valrarix._engine30;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * Subclasses supply the concrete renderer through createRenderer; everything else, including input
 * handling, lives in the nested engine.
 */
public abstract class BaseWallpaperService<DerivedRenderer extends BaseRenderer> extends WallpaperService
{	
	/**
	 * Created once in onCreate unless a subclass has already assigned it, and shared by all
	 * engines.
	 */
	protected DerivedRenderer renderer;
	private RendererThread rendererThread;

	/**
	 * When false, launcher offsets always go straight to the renderer and drags never drive
	 * renderer.onOffsetsChanged, although simulated offsets are still reported.
	 */
	protected boolean scrollEmulatedAllowed = true;
	/**
	 * Starts true and stays true only while the launcher keeps reporting its first xOffset; once
	 * false, only forced emulation can turn it back on. It is shared by every engine.
	 */
	private boolean scrollEmulated = true;
	
	@Override
	public void onCreate() {
		AppContext.setContext(this);
		Utility.logD( "BaseWallpaperService.onCreate()" );
		super.onCreate();
		
		if( renderer == null ) {
			renderer = createRenderer();
		}
		if( rendererThread == null ) {
			rendererThread = new RendererThread(renderer);
		}
		// The thread is started before any engine exists, so engines only ever pause, resume or
		// swap surfaces on it.
		rendererThread.start();
	}

	@Override
	public void onDestroy() {
		Utility.logD( "BaseWallpaperService.onDestroy()" );
		// The thread is finished before the base service is torn down.
		rendererThread.finish();
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine() {
		return new BaseWallpaperEngine();
	}
	
	protected abstract DerivedRenderer createRenderer();
	
	/**
	 * The engine that most recently became visible; only it may pause the shared thread.
	 */
	private BaseWallpaperEngine currentEngine;

	protected class BaseWallpaperEngine extends Engine
	{		
		/**
		 * Emulated scrolling is horizontal only, so the vertical offset is always sent as zero.
		 */
		private static final float scrollEmulatedOffsetY = 0.0f;
		
		private SensorListener sensorListener = null;
		private OrientationListener orientListener = null;
		private SensorListener geomagneticListener = null;
		
		public BaseWallpaperEngine()
		{
			super();
			// Offset notifications are only requested on API 15 and above.
			if( Build.VERSION.SDK_INT >= 15 ) {
				setOffsetNotificationsEnabled(true);
			}
		}
		
		public void onDestroy() {
			super.onDestroy();
			if ( batteryCheckTask != null ) {
				batteryCheckTask.stopChecking();
			}
		}
		
		private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Utility.logD( "BaseWallpaperEngine.onSurfaceCreated()" );
			super.onSurfaceCreated(holder);
			// Only the holder is updated here; the surface is handed to the renderer thread when
			// the engine becomes visible.
			eglSurfaceHolder.setSurface(holder);
		}
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Utility.logD( "BaseWallpaperEngine.onSurfaceDestroyed()" );
			// The thread is told before the base class handles the event, while the surface is
			// still valid.
			rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
			super.onSurfaceDestroyed(holder);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			Utility.logD( "BaseWallpaperEngine.onVisibilityChanged( " + (visible?"true":"false") + " )" );
			if( visible ) {
				// Records this engine as the owner of the shared renderer thread.
				currentEngine = this;
				// The surface is made current before the thread resumes, so rendering restarts on
				// this engine's surface.
				rendererThread.onSurfaceCurrent(eglSurfaceHolder);
				if( isPreview() ) {
					// onOffsetsChanged ignores previews, so a preview is centred at 0.5 here and
					// then moved only by touch drags.
					scrollEmulatedOffsetX = 0.5f;
					renderer.onOffsetsChanged( scrollEmulatedOffsetX, scrollEmulatedOffsetY );
				}
				rendererThread.onResume();
				renderer.setPreview(isPreview());
				// Stale readings from before hiding are discarded, so the compass waits for a
				// fresh gravity and magnetic sample.
				invalidateCompassData();
				// getEnabled is true if plain accelerometer, shake or compass events are on, and
				// each of them needs the accelerometer.
				if ( sensorListener != null && sensorListener.getEnabled() ) {
					SensorManager sensorManager = (SensorManager)getSystemService( Context.SENSOR_SERVICE );
			        sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI );
				}
				if ( geomagneticListener != null && geomagneticListener.getEnabled() ) {
					SensorManager sensorManager = (SensorManager)getSystemService( Context.SENSOR_SERVICE );
					Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
					// Devices without a magnetometer return null, and then compass updates never
					// arrive.
					if( sensor != null ) {
						sensorManager.registerListener( geomagneticListener, sensor, SensorManager.SENSOR_DELAY_UI );
					}
				}
				if ( orientListener != null && orientListener.getInUse() ) {
					orientListener.enable();
				}
				if ( batteryCheckTask != null ) {
					batteryCheckTask.startChecking();
				}
				
				// hasBeenSet is per engine, so onWallpaperSet fires the first time each
				// non-preview engine is shown.
				if( !hasBeenSet && visible && !isPreview() ) {
					hasBeenSet = true;
					renderer.onWallpaperSet();
				}
			}
			else {
				// The renderer thread is shared by every engine, such as the preview and the live
				// wallpaper. Only the engine that last became visible may pause it, so hiding
				// another engine leaves rendering running. Each engine's own sensors, orientation
				// listener and battery checks stop either way.
				if( this == currentEngine ) {
					rendererThread.onPause();
				}
				
				if ( sensorListener != null ) {
					((SensorManager)getSystemService( Context.SENSOR_SERVICE )).unregisterListener( sensorListener );
				}
				if ( geomagneticListener != null ) {
					((SensorManager)getSystemService( Context.SENSOR_SERVICE )).unregisterListener( geomagneticListener );
				}
				if ( orientListener != null ) {
					orientListener.disable();
				}
				if ( batteryCheckTask != null ) {
					batteryCheckTask.stopChecking();
				}
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Utility.logD( String.format( "BaseWallpaperEngine.onSurfaceChanged( surface %x, %d, %d", holder.hashCode(), width, height ) );
			Utility.logD( "     surface was " + eglSurfaceHolder.toString() );
			Utility.logD( String.format( "     rendered at %d, %d", renderer.surfaceWidth(), renderer.surfaceHeight() ) );
			
			// Only the holder's size changes here; the renderer is not called directly.
			eglSurfaceHolder.onSurfaceResized(width, height);
			
			Utility.logD( "     surface now " + eglSurfaceHolder.toString() );
		}

		/**
		 * The first xOffset the launcher reports, used to detect whether the launcher ever
		 * scrolls.
		 */
		private float scrollOffsetXReference;
		@Override
		public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset ) {
			super.onOffsetsChanged( xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset );
			if( !isPreview() ) {
				// The first launcher report seeds both the emulated offset and the renderer, so
				// emulated drags start from the launcher's position.
				if( !scrollOffsetXInitialized ) {
					scrollOffsetXReference = xOffset;
					scrollOffsetXInitialized = true;
					scrollEmulatedOffsetX = scrollOffsetXReference;
					renderer.onOffsetsChanged( xOffset, yOffset );
				}
				// Example: first xOffset 0.5 sets the reference to 0.5; later 0.5 values keep
				// emulation on; a report of 0.25 turns it off, and from then real offsets pass
				// through even if the launcher returns to 0.5.
				scrollEmulated = scrollEmulatedAllowed && ( forceEmulatedScrolling || ( scrollEmulated && xOffset == scrollOffsetXReference ) );
				
				if( !scrollEmulated ) {
					renderer.onOffsetsChanged( xOffset, yOffset );
				}
			}
		}
		
		/**
		 * Emulated horizontal offset, clamped to the range 0 to 1; previews reset it to 0.5.
		 */
		private float scrollEmulatedOffsetX = 0.5f;
		private boolean scrollOffsetXInitialized = false;
		/**
		 * When set, emulation stays on even after launcher offsets change, as long as
		 * scrollEmulatedAllowed is true.
		 */
		private boolean forceEmulatedScrolling = false;
		private float scrollInputXPrev;
		@Override
		public void onTouchEvent( MotionEvent event ) {
			super.onTouchEvent(event);
			if( event != null ) {
				switch( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					// Setting the previous x on DOWN makes the delta zero for the down event
					// itself.
					scrollInputXPrev = event.getX();
					// fall through
				case MotionEvent.ACTION_MOVE:				
					float x = event.getX();
					// Example: on a 1080-pixel-wide surface, dragging left by 324 pixels gives 324
					// / 1080 / 3 = 0.1, so a full-width swipe moves the offset by one third, and
					// dragging left increases it.
					float scrollInputDeltaX = (scrollInputXPrev - x) / eglSurfaceHolder.getWidth() / 3.0f;
					scrollInputXPrev = x;
				
					// Clamping means dragging past either end leaves the offset at 0 or 1 while
					// the reported delta is not clamped.
					scrollEmulatedOffsetX = Math.max( Math.min( scrollEmulatedOffsetX + scrollInputDeltaX, 1.0f ), 0.0f );

					// Emulated offsets drive the real offset callbacks only in emulation mode or
					// in a preview.
					if (scrollEmulated || isPreview()) {
						if( scrollEmulatedAllowed ) {
							renderer.onOffsetsDeltaChanged( scrollInputDeltaX, 0 );
							renderer.onOffsetsChanged( scrollEmulatedOffsetX, scrollEmulatedOffsetY );
						}
					}
					// Simulated offsets are reported on every DOWN and MOVE, whatever the
					// emulation mode.
					renderer.onSimulatedOffsetsDeltaChanged( scrollInputDeltaX, 0 );
					renderer.onSimulatedOffsetsChanged( scrollEmulatedOffsetX, scrollEmulatedOffsetY );
					// fall through
				case MotionEvent.ACTION_UP:
					// DOWN and MOVE fall through to here, so the renderer gets a single-pointer
					// touch for DOWN, MOVE and UP.
					renderer.onTouch( event.getX(), event.getY(), event.getAction() );
					break;
				default:
					break;
				}
	
				// getActionMasked and getActionIndex need API 8, so older devices get no
				// multi-touch calls.
				if( Build.VERSION.SDK_INT > 7 ) {
					int action = event.getActionMasked();
					int index;
					switch( action ) {
					// For a pointer going down or up, only the pointer at the action index is
					// reported.
					case MotionEvent.ACTION_POINTER_DOWN:
					case MotionEvent.ACTION_POINTER_UP:
						index = event.getActionIndex();
						renderer.onMultiTouch( event.getX(index), event.getY(index), event.getPointerId(index), action );
						break;

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						index = event.getActionIndex();
						renderer.onMultiTouch( event.getX(index), event.getY(index), event.getPointerId(index), action );
						break;
						
					case MotionEvent.ACTION_MOVE:
						// Batched samples are replayed oldest first for every pointer, then the
						// current positions, so the renderer sees each move in order.
						int n = event.getPointerCount();
						int numHistory = event.getHistorySize();
						for( int iHistory=0;iHistory<numHistory;iHistory++ ) {
							for( int i=0;i<n;i++ ) {
								renderer.onMultiTouch( event.getHistoricalX(i,iHistory), event.getHistoricalY(i,iHistory), event.getPointerId(i), action );
							}
						}
						for( int i=0;i<n;i++ ) {
							renderer.onMultiTouch( event.getX(i), event.getY(i), event.getPointerId(i), action );
						}
						break;
					}
				}	
			}
		}
		
		public void setForceEmulatedScrolling( boolean isForced ) {
			forceEmulatedScrolling = isForced;
		}
		
		public void setOrientationEventsEnabled( boolean enabled ) {
			setOrientationEventsEnabled( enabled, false, SensorManager.SENSOR_DELAY_NORMAL );
		}
		
		public void setOrientationEventsEnabled( boolean enabled, boolean provideRelativeOrientation ) {
			setOrientationEventsEnabled( enabled, provideRelativeOrientation, SensorManager.SENSOR_DELAY_NORMAL );
		}
		
		/**
		 * The listener is made on first enable; the delay mode and relative flag are used only
		 * then, so later calls with other values change only the in-use state. Disabling before
		 * any listener exists does nothing.
		 */
		public void setOrientationEventsEnabled( boolean enabled, boolean provideRelativeOrientation, int delayMode ) {
			if ( orientListener == null && enabled == false ) {
				return;
			}
			if ( orientListener == null && enabled ) {
				orientListener = new OrientationListener(BaseWallpaperService.this, delayMode, provideRelativeOrientation );
			}
			orientListener.setInUse( enabled );
		}
		
		/**
		 * Plain accelerometer, shake and compass share one accelerometer listener, each with its
		 * own flag.
		 */
		public void setAccelerometerEventsEnabled( boolean enabled ) {
			if ( sensorListener == null && enabled == false ) {
				return;
			}
			if ( sensorListener == null && enabled ) {
				sensorListener = new SensorListener();
			}
			// Only a flag changes here; registration happens the next time the engine becomes
			// visible.
			sensorListener.setEnabled( enabled );
		}
		
		public void setShakeEventsEnabled( boolean enabled ) {
			if ( sensorListener == null && enabled == false ) {
				return;
			}
			if ( sensorListener == null && enabled ) {
				sensorListener = new SensorListener();
			}
			sensorListener.setShakeEnabled( enabled );
		}
		
		/**
		 * The sensitivity is stored directly as the squared-magnitude threshold.
		 */
		public void setShakeEventsEnabled( boolean enabled, float sensitivity ) {
			if ( sensorListener == null && enabled == false ) {
				return;
			}
			if ( sensorListener == null && enabled ) {
				sensorListener = new SensorListener();
			}
			sensorListener.setShakeEnabled( enabled, sensitivity );
		}
		
		/**
		 * The compass needs both listeners: the accelerometer one supplies gravity and the
		 * geomagnetic one the field. Disabling clears the flags but keeps both objects.
		 */
		public void setCompassEventsEnabled( boolean enabled ) {
			if ( sensorListener == null && geomagneticListener == null && enabled == false ) {
				return;
			}
			if ( sensorListener == null && enabled ) {
				sensorListener = new SensorListener();
			}
			if ( geomagneticListener == null && enabled ) {
				geomagneticListener = new SensorListener();
			}
			if ( sensorListener != null ) {
				sensorListener.setCompassEnabled( enabled );
			}
			if ( geomagneticListener != null ) {
				geomagneticListener.setCompassEnabled( enabled );
			}
		}
		
		private BatteryCheckTask batteryCheckTask = null;
		
		public void setBatteryCheckEnabled( boolean enabled ) {
			setBatteryCheckEnabled( enabled, false );
		}
		
		public void setBatteryCheckEnabled( boolean enabled, boolean forceEmulatedBattery) {
			setBatteryCheckEnabled( enabled, forceEmulatedBattery, 0);
		}

		public void setBatteryCheckEnabled( boolean enabled, long batteryCheckIntervalMS) {
			setBatteryCheckEnabled( enabled, false, batteryCheckIntervalMS );
		}

		/**
		 * The shorter overloads pass an interval of 0 and no forced emulation. Enabling
		 * reconfigures any existing task, makes the renderer its listener and starts checking at
		 * once; disabling stops and drops the task.
		 */
		public void setBatteryCheckEnabled( boolean enabled, boolean forceEmulatedBattery, long batteryCheckIntervalMS) {
			if( !enabled ) {
				if( batteryCheckTask != null ) {	
					batteryCheckTask.stopChecking();
				}
				batteryCheckTask = null;
				return;
			}
			
			if( batteryCheckTask == null ) {
				batteryCheckTask = new BatteryCheckTask(BaseWallpaperService.this);
			}
			
			batteryCheckTask.setSimulationMode(forceEmulatedBattery);
			batteryCheckTask.setBatteryCheckIntervalMS(batteryCheckIntervalMS);
			batteryCheckTask.setBatteryCheckListener(renderer);
			batteryCheckTask.startChecking();
		}
		
		private boolean hasBeenSet = false;
		
		private class OrientationListener extends OrientationEventListener
		{
			/**
			 * Remembered so that onVisibilityChanged re-enables the listener only if it was in
			 * use.
			 */
			private boolean isInUse = false;
			private boolean isRelative = false;
			private Display display;

			OrientationListener(Context context, int rate, boolean provideRelativeOrientation){
				super(context, rate);
				this.isRelative = provideRelativeOrientation;
				if ( isRelative ) {
					WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
					display = windowManager.getDefaultDisplay();
				}
			}

			/**
			 * Reports the device orientation in degrees to the renderer, optionally made relative
			 * to the display rotation.
			 */
			public void onOrientationChanged(int orientation) {
				// An unknown orientation, such as a device lying flat, is reported as 0.
				if ( orientation == ORIENTATION_UNKNOWN ) {
					renderer.onOrientationChanged( 0.0f );
					return;
				}
				if ( isRelative ) {
					// Example: a raw orientation of 300 with the display at ROTATION_90 gives 390
					// % 360 = 30.
					int displayRotation = Utility.getDisplayRotation( display );
					if ( displayRotation == Surface.ROTATION_90 ) {
						orientation += 90;
					}
					else if ( displayRotation == Surface.ROTATION_180 ) {
						orientation += 180;
					}
					else if ( displayRotation == Surface.ROTATION_270 ) {
						orientation += 270;
					}
					orientation = orientation % 360;
				}
				renderer.onOrientationChanged( (float)orientation );
			}

			/**
			 * Enabling or disabling takes effect immediately, not only on the next visibility
			 * change.
			 */
			public void setInUse( boolean use ) {
				if ( use ) {
					enable();
					isInUse = true;
				}
				else {
					disable();
					isInUse = false;
				}
			}
			
			public boolean getInUse() {
				return isInUse;
			}
		};
		
		/**
		 * Handles both accelerometer and magnetic-field events; the geomagnetic instance only ever
		 * has its compass flag set.
		 */
		private class SensorListener implements SensorEventListener
		{
			private boolean isEnabled = false;
			private boolean shakeEnabled = false;
			private boolean compassEnabled = false;
			
			public void setEnabled( boolean enabled ) {
				if ( enabled ) {
					isEnabled = true;
				}
				else {
					isEnabled = false;
				}
			}
			
			public boolean getEnabled() {
				return isEnabled || shakeEnabled || compassEnabled;
			}
			
			public void setShakeEnabled( boolean enabled ) {
				shakeEnabled = enabled;
			}
			
			public void setShakeEnabled( boolean enabled, float sensitivity ) {
				setShakeEnabled( enabled );
				shakeDetectionThresholdSq = sensitivity;
			}
			
			public boolean getShakeEnabled() {
				return shakeEnabled;
			}
			
			public void setCompassEnabled( boolean enabled ) {
				compassEnabled = enabled;
			}
			
			public boolean getCompassEnabled() {
				return compassEnabled;
			}

			/**
			 * Time constant of the gravity low-pass filter, in seconds.
			 */
			private final double sensorAccelTimeSmooth = 0.0833333333333333333333333; // 1/12th of a second
			private long sensorAccelPrevNS = 0;
			private final Vector3 sensorAccelGravity = new Vector3();
			private final Vector3 sensorAccelImpulse = new Vector3();
			
			private final Vector3 lowPassValue = new Vector3( 0.0f, 0.0f, 0.0f );
			private final Vector3 deltaAcceleration = new Vector3( 0.0f, 0.0f, 0.0f );
			private final float ACCELEROMETER_UPDATE_INTERVAL = 1.0f/60.0f;
			private final float LOW_PASS_KERNEL_WIDTH_IN_SECONDS = 1.0f;
			private final float LOW_PASS_FILTER_FACTOR = ACCELEROMETER_UPDATE_INTERVAL / LOW_PASS_KERNEL_WIDTH_IN_SECONDS;
			/**
			 * Compared with the squared magnitude, so 0.15 means a magnitude of about 0.387.
			 */
			private float shakeDetectionThresholdSq = 0.15f;
			
			@Override
			public void onAccuracyChanged( Sensor sensor, int accuracy ) {}
			
			@Override
			public void onSensorChanged( SensorEvent event ) {
				if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
					// The first event seeds gravity with the raw reading and gives a time step of
					// 0, so f is 1 and the impulse is zero.
					if( sensorAccelPrevNS == 0 ) {
						sensorAccelPrevNS = event.timestamp;
						sensorAccelGravity.set( event.values[ 0 ], event.values[ 1 ], event.values[ 2 ] );
					}
					double timeStep = (event.timestamp - sensorAccelPrevNS)*0.000000001;
					sensorAccelPrevNS = event.timestamp;
	
					// Example: at 60 Hz the step is about 0.0167 s, so f = 0.0833 / (0.0833 +
					// 0.0167) ≈ 0.833 and gravity moves one sixth of the way toward the new
					// reading; longer gaps give more weight to the new reading.
					float f = (float)(sensorAccelTimeSmooth / (sensorAccelTimeSmooth + timeStep));
					sensorAccelGravity.x = sensorAccelGravity.x * f + (1.0f - f) * event.values[0];
					sensorAccelGravity.y = sensorAccelGravity.y * f + (1.0f - f) * event.values[1];
					sensorAccelGravity.z = sensorAccelGravity.z * f + (1.0f - f) * event.values[2];
					
					// The impulse is the raw reading minus the filtered gravity, the quick part of
					// the motion.
					sensorAccelImpulse.x = event.values[0] - sensorAccelGravity.x;
					sensorAccelImpulse.y = event.values[1] - sensorAccelGravity.y;
					sensorAccelImpulse.z = event.values[2] - sensorAccelGravity.z;
					renderer.onAccelerometerChanged( sensorAccelGravity, sensorAccelImpulse );
					
					if ( getShakeEnabled() == true ) {
						// The factor is (1/60) / 1 ≈ 0.0167, so lowPassValue drifts slowly toward
						// the impulse, and the gap between them measures sudden change; a shake
						// fires on every event above the threshold.
						Vector3.lerp( lowPassValue, lowPassValue, sensorAccelImpulse, LOW_PASS_FILTER_FACTOR );
						Vector3.subtract( deltaAcceleration, sensorAccelImpulse, lowPassValue );
						float m = deltaAcceleration.magnitude();
						if ( m*m > shakeDetectionThresholdSq ){
							renderer.onShakeEvent();
						}
					}
					if ( getCompassEnabled() ) {
						// The compass uses the raw accelerometer values, not the filtered gravity.
						validCompassGravity = true;
						compassGravity[0] = event.values[0];
						compassGravity[1] = event.values[1];
						compassGravity[2] = event.values[2];
					}
				}
				else if( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ) {
					if ( getCompassEnabled() ) {
						validCompassMagneticField = true;
						compassMagneticField[0] = event.values[0];
						compassMagneticField[1] = event.values[1];
						compassMagneticField[2] = event.values[2];
					}
				}
				// This runs after either sensor type, so the compass updates as soon as both
				// readings are valid.
				if( getCompassEnabled() ) {
					if ( validCompassGravity && validCompassMagneticField ) {
						// No update is sent when a rotation matrix cannot be built from the two
						// readings.
						if( SensorManager.getRotationMatrix( compassR, compassI, compassGravity, compassMagneticField ) ) {
							WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
							int displayRotation = Utility.getDisplayRotation( windowManager.getDefaultDisplay() );
							// The axes are remapped to the current display rotation so the angles
							// follow the screen rather than the device's natural orientation.
							switch( displayRotation ) {
							case Surface.ROTATION_0:
							default:
								SensorManager.remapCoordinateSystem( compassR, SensorManager.AXIS_X, SensorManager.AXIS_Y, compassRRemapped );
								break;
							case Surface.ROTATION_90:
								SensorManager.remapCoordinateSystem( compassR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, compassRRemapped );
								break;
							case Surface.ROTATION_180:
								SensorManager.remapCoordinateSystem( compassR, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, compassRRemapped );
								break;
							case Surface.ROTATION_270:
								SensorManager.remapCoordinateSystem( compassR, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, compassRRemapped );
								break;
							}
							// getOrientation yields azimuth, pitch and roll in radians, converted
							// to degrees for the renderer.
							SensorManager.getOrientation(compassRRemapped, compassOrientation);
							renderer.onCompassChanged(
									(float)Math.toDegrees( compassOrientation[0] ),
									(float)Math.toDegrees( compassOrientation[1] ),
									(float)Math.toDegrees( compassOrientation[2] )
									);
						}
					}
				}
			}
			
			/**
			 * Scratch arrays reused on every event, so no allocation happens per sensor update.
			 */
			private final float[] compassR = new float[ 9 ];
			private final float[] compassI = new float[ 9 ];
			private final float[] compassOrientation = new float[ 3 ];
			private final float[] compassRRemapped = new float[ 9 ];
		};

		// Compass readings are shared by the accelerometer and geomagnetic listeners
		private final float compassGravity[] = new float[3];
		private final float compassMagneticField[] = new float[3];
		/**
		 * Both flags are cleared each time the engine becomes visible and set again by the next
		 * readings.
		 */
		private boolean validCompassGravity = false;
		private boolean validCompassMagneticField = false;
		
		private void invalidateCompassData() {
			validCompassGravity = false;
			validCompassMagneticField = false;
		}
		
	}// BaseWallpaperEngine



}
