package valrarix._engine30;

import android.os.Build;
import android.view.MotionEvent;

public class ZoomGestureDetector {

	/** Zoom listener **/
	public interface ZoomListener {

		/**
		 * The change is a positive fraction of the diagonal, e.g. 0.05 for 5%.
		 */
		public void onZoomIn(float distancePercentageChange);
		public void onZoomOut(float distancePercentageChange);
	}
	
	/** Width of surface **/
	private int width = 0;
	/** Height of surface **/
	private int height = 0;
	/** Max distance on surface **/
	private float maxDistance = 0f;
	
	/** Last distance percentage **/
	private float lastDistancePercentage = 0f;
	
	/** Zooming flag **/
	private boolean zooming = false;
	
	/** Zoom listener **/
	private ZoomListener listener = null;
	
	/** Default constructor **/
	public ZoomGestureDetector(){}
	
	/** Constructor that takes a listener
	 * @param listener
	 **/
	public ZoomGestureDetector(ZoomListener listener){
		setZoomListener(listener);
	}
	
	/** Sets the zoom listener
	 * @param listener
	 **/
	public void setZoomListener(ZoomListener listener){
		this.listener = listener;		
	}
	
	/** Updates the surface dimensions
	 * @param width Surface width 
	 * @param height Surface height
	 **/	
	public void updateSurfaceDimensions(int width, int height){
		// Negative sizes clamp to 0; a zero diagonal makes every percentage 0, so no zoom
		// callbacks fire.
		this.width = Math.max(width, 0);
		this.height = Math.max(height, 0);
		// The surface diagonal; on 480x800 it is about 933, so fingers 300 apart give about 0.32.
		this.maxDistance = (float)Math.sqrt((this.width*this.width)+(this.height*this.height));
	}
	
	/** Returns true if we are zooming **/
	public boolean isZooming(){
		return zooming;
	}
	
	/** Process the touch event
	 * @param event Motion event raised
	 * @return True if the event was consumed
	 **/
	public boolean onTouchEvent(MotionEvent event){
		if (!zooming){			
			// See if the user is touching with two fingers
			if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN){
				// Indicate we're zooming
				zooming = true;
				// Get the current distance percentage
				lastDistancePercentage = getDistancePercentage(event);								
				return true;
			} else if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) return true;
		} else {
			int androidVersion = Build.VERSION.SDK_INT;
			// Check if we are moving -or- if the user lifted one of two fingers off		
			if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE){
				// Get the distance percentage
				final float distancePercentage = getDistancePercentage(event);
				// Check if we are zooming out
				if (distancePercentage < lastDistancePercentage && listener != null){
					// Equal distances fire neither callback.
					listener.onZoomOut(lastDistancePercentage - distancePercentage);
				}
				// Or zooming in
				else if (distancePercentage > lastDistancePercentage && listener != null){
					listener.onZoomIn(distancePercentage - lastDistancePercentage);
				}
				// Store the distance percentage
				lastDistancePercentage = distancePercentage;
				// The last distance is stored even without a listener, so each callback gets the
				// change since the previous move only.
				return true;
			} else if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && 
					((((androidVersion < 8) ? event.getAction() : event.getAction()) & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT) < 2){
				// Indicate we're no longer zooming
				zooming = false;
				// Only lifting pointer index 0 or 1 ends the zoom; a third finger lifting leaves
				// zooming on and its events consumed.
				return true;
			}
			// A cancelled gesture ends the zoom
			if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) zooming = false;
			// While zooming every event is consumed
			return true;
		}		
		return false;
	}
	
	/** Get the distance percentage between touch events
	 * @param event Touch event
	 * @return Percentage of distance between touch contact points on surface
	 **/
	private float getDistancePercentage(MotionEvent event){
		// Get the positions of both touch events
		final float x1 = event.getX(0), y1 = event.getY(0);
		// Reads pointers 0 and 1, so the event must carry at least two pointers; only pointer-down
		// and moves while zooming reach here.
		final float x2 = event.getX(1), y2 = event.getY(1);
		// Get the distance percentage between touch contact points
		return (maxDistance > 0f)?(float)Math.sqrt(((x1-x2)*(x1-x2))+((y1-y2)*(y1-y2)))/maxDistance : 0f;
	}
}
