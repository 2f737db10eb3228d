/*
 * Turns an ImageView into a crop frame with a fixed aspect ratio that the user can move by its
 * inside or resize by any edge or corner. A host that implements DialogImageEditor.ClickViewChild
 * forwards touch events to onClickViewEvent. On touch down it records which of nine regions was
 * grabbed; on each move it adds the raw pointer movement to xDelta/yDelta and requests a layout.
 * setFrame then runs during layout: it finds the largest box of the aspect ratio that fits,
 * applies and clears the pending deltas, and moves or resizes the view. Only xOffset, yOffset and
 * scale carry the frame's position and size between passes.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class ImageEditorOverlayView extends ImageView implements DialogImageEditor.ClickViewChild {
	public ImageEditorOverlayView(Context context) {
		super(context);
		touchState = TouchState.None;
		lastState = TouchState.None;
		touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	public ImageEditorOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchState = TouchState.None;
		lastState = TouchState.None;
		touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	public ImageEditorOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchState = TouchState.None;
		lastState = TouchState.None;
		touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	/**
	 * Width divided by height; setAspectRatio rejects values of zero or below, so the divisions by
	 * it in setFrame stay finite.
	 */
	protected float aspectRatio = 1.0f;
	/**
	 * Lowest fraction of the fitting box the frame may shrink to; setMinScale keeps it within 0 to
	 * 1.
	 */
	protected float minScale = 0.25f;
	
	protected float lastX = 0.0f;
	protected float lastY = 0.0f;
	/**
	 * Pointer movement added up since the last setFrame, which applies these and then resets them
	 * to zero.
	 */
	protected float xDelta = 0.0f;
	protected float yDelta = 0.0f;
	
	/**
	 * The space inside the background padding, recomputed on every setFrame; both stay 0 until the
	 * first layout.
	 */
	protected int maxWidth = 0;
	protected int maxHeight = 0;
	
	/**
	 * Frame position relative to the layout's left/top in pixels; scale is the frame size as a
	 * fraction of the largest fitting box.
	 */
	protected float xOffset = 0.0f;
	protected float yOffset = 0.0f;
	protected float scale = 1.0f;
	
	protected TouchState touchState;
	/**
	 * Keeps the grabbed region after the pointer lifts, so a layout that runs after touchState
	 * became None still applies any leftover drag.
	 */
	protected TouchState lastState;
	
	/**
	 * System touch slop; it widens each edge's hit band so thin borders are easy to grab.
	 */
	protected final int touchError;
	
	protected enum TouchState {
		None,
		Inside,
		TopLeft, Top, TopRight,
		Left, Right,
		BottomLeft, Bottom, BottomRight,
	}
	
	public void setAspectRatio(float ratio) {
		if(ratio > 0.0f)
			aspectRatio = ratio;
	}
	
	public void setMinScale(float scale) {
		// Values outside 0 to 1 are pinned to the nearer end.
		minScale = Utility.clamp(scale, 0.0f, 1.0f);
	}
	
	public int getCalculatedMaxWidth() {
		return maxWidth;
	}
	
	public int getCalculatedMaxHeight() {
		return maxHeight;
	}
	
	/**
	 * The cast truncates toward zero, so 12.9 reports as 12.
	 */
	public int getXOffset() {
		return (int) xOffset;
	}
	
	public int getYOffset() {
		return (int) yOffset;
	}
	
	public float getScale() {
		return scale;
	}
	
	public float getAspectRatio() {
		return aspectRatio;
	}
	
	public float getMinScale() {
		return minScale;
	}
	
	/**
	 * Clearing lastState and the deltas stops a drag left over from before the reset being applied
	 * on the relayout that requestLayout triggers.
	 */
	public void reset() {
		scale = 1.0f;
		xOffset = 0.0f;
		yOffset = 0.0f;
		
		lastState = TouchState.None;
		xDelta = 0.0f;
		yDelta = 0.0f;
		
		requestLayout();
	}
	
	// On touch down, works out which edge, corner or the inside of the frame was grabbed;
	// on move, accumulates the drag distance for the next layout pass.
	public void onClickViewEvent(MotionEvent event, int x, int y, Rect rect) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = event.getRawX();
			lastY = event.getRawY();
			xDelta = 0.0f;
			yDelta = 0.0f;
			
			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();
			
			int left = getLeft();
			int right = getRight();
			int top = getTop();
			int bottom = getBottom();
			
			// getX/getY are relative to the view that received the event; adding x and y puts the
			// point in the same coordinates as getLeft/getTop, so the two can be compared.
			float xPos = event.getX() + x;
			float yPos = event.getY() + y;
			touchState = TouchState.None;
			// Each edge band runs from the outer edge, pushed outward by rect's inset and
			// touchError, to the inner padding edge plus touchError. For example, with left 100,
			// paddingLeft 20, rect.left 10 and touchError 8, xPos from 82 to 128 falls in the left
			// band; a corner needs both bands to match. A point outside every band leaves
			// touchState as None.
			if(xPos <= left + paddingLeft + touchError) {
				if(xPos >= left - rect.left - touchError) {
					if(yPos <= top + paddingTop + touchError) {
						if(yPos >= top - rect.top - touchError)
							touchState = TouchState.TopLeft;
					}
					else if(yPos >= bottom - paddingBottom - touchError) {
						if(yPos <= bottom + rect.bottom + touchError)
							touchState = TouchState.BottomLeft;
					}
					else {
						touchState = TouchState.Left;
					}
				}
			}
			else if(xPos >= right - paddingRight - touchError) {
				if(xPos <= right + rect.right + touchError) {
					if(yPos <= top + paddingTop + touchError) {
						if(yPos >= top - rect.top - touchError)
							touchState = TouchState.TopRight;
					}
					else if(yPos >= bottom - paddingBottom - touchError) {
						if(yPos <= bottom + rect.bottom + touchError)
							touchState = TouchState.BottomRight;
					}
					else {
						touchState = TouchState.Right;
					}
				}
			}
			else if(yPos <= top + paddingTop + touchError) {
				if(yPos >= top - rect.top - touchError)
					touchState = TouchState.Top;
			}
			else if(yPos >= bottom - paddingBottom - touchError) {
				if(yPos <= bottom + rect.bottom + touchError)
					touchState = TouchState.Bottom;
			}
			else {
				// Reached only when the point lies in no edge band, so a press on the border never
				// counts as a move.
				touchState = TouchState.Inside;
			}
			
			lastState = touchState;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// Raw screen coordinates are used, so the view shifting under the finger during layout
			// does not change the measured delta.
			float deltaX = event.getRawX() - lastX;
			float deltaY = event.getRawY() - lastY;
			lastX = event.getRawX();
			lastY = event.getRawY();
			
			xDelta += deltaX;
			yDelta += deltaY;
			
			// The deltas still build up when nothing is grabbed, but a layout is requested only
			// for a grabbed region with real movement.
			if(touchState != TouchState.None) {
				if(deltaX != 0.0f || deltaY != 0.0f) {
					requestLayout();
				}
			}
		}
		else {
			// Up, cancel and any other action clear touchState but keep lastState, so setFrame can
			// still apply a drag that has not been laid out yet.
			touchState = TouchState.None;
		}
	}
	
	// Moves or resizes the frame by the accumulated drag, keeping the aspect ratio
	// and staying inside the available area.
	@Override
	protected boolean setFrame(int left, int top, int right, int bottom) {
		Rect padding = new Rect();
		// The background must be a NinePatchDrawable or null; any other drawable type throws
		// ClassCastException at this cast.
		NinePatchDrawable drawable = (NinePatchDrawable) getBackground();
		if(drawable != null)
			drawable.getPadding(padding);
		maxWidth = (right - left) - padding.left - padding.right;
		maxHeight = (bottom - top) - padding.top - padding.bottom;
		
		// Largest box of the aspect ratio that fits. With maxWidth 400, maxHeight 300 and ratio 2,
		// h is 200. With ratio 1, h would be 400, which exceeds 300, so h becomes 300 and w
		// becomes 300.
		float w = maxWidth;
		float h = w / aspectRatio;
		if(h > maxHeight) {
			h = maxHeight;
			w = h * aspectRatio;
		}
		
		// After the pointer lifts, touchState is None while deltas may still be pending, so
		// lastState decides; otherwise the current region does.
		switch(touchState == TouchState.None && (xDelta != 0.0f || yDelta != 0.0f) ? lastState : touchState) {
		case None: { break; }
		// A move is clamped so the frame stays within 0 and the available space minus its size; an
		// axis the frame already fills is left alone.
		case Inside: {
			if(w * scale < maxWidth)
				xOffset = Utility.clamp(xOffset + xDelta, 0.0f, maxWidth - w * scale);
			
			if(h * scale < maxHeight)
				yOffset = Utility.clamp(yOffset + yDelta, 0.0f, maxHeight - h * scale);
			break;
		}
		case Top: {
			// A positive yDelta shrinks from the top while the bottom edge stays put. lastBottom
			// holds the frame's top edge, so lastBottom plus lastHeight is the fixed bottom. With
			// w 400, h 200, scale 1 and yDelta 50, scale becomes 0.75, yOffset becomes 50, and
			// xOffset grows by half the 100-pixel width loss, which keeps the frame centred.
			if(yDelta > 0.0f) {
				float lastWidth = w * scale;
				float lastHeight = h * scale;
				float lastBottom = padding.top + top + yOffset;
				
				scale = Utility.clamp(
						(h * scale - Utility.clamp(yDelta, 0.0f, h * scale)) / h,
						minScale, 1.0f);
				float deltaWidth = lastWidth - w * scale;
				
				yOffset = lastBottom + lastHeight - top - padding.top - h * scale;
				xOffset += deltaWidth * 0.5f;
			}
			else if(yDelta < 0.0f) {
				float lastWidth = w * scale;
				float maxNewHeight = maxWidth / aspectRatio;
				
				float requestedBottom = (padding.top + top + yOffset + h * scale);
				float boundaryTop = padding.top + top;
				if(requestedBottom - maxNewHeight < boundaryTop)
					maxNewHeight = requestedBottom - boundaryTop;
				
				float newHeight = Utility.clamp(h * scale - yDelta, h * scale, maxNewHeight);
				
				scale = Utility.clamp(newHeight / h, minScale, 1.0f);
				float deltaWidth = w * scale - lastWidth;
				
				yOffset = requestedBottom - top - padding.top - h * scale;
				xOffset = Utility.clamp(xOffset - deltaWidth * 0.5f, 0.0f, maxWidth - w * scale);
			}
			break;
		}
		case Bottom: {
			// Shrinking from the bottom leaves yOffset unchanged, so the top edge stays, and the
			// width loss is split evenly on both sides.
			if(yDelta < 0.0f) {
				float lastWidth = w * scale;
				
				scale = Utility.clamp(
						(h * scale + Utility.clamp(yDelta, -1.0f * h * scale, 0.0f)) / h,
						minScale, 1.0f);
				float deltaWidth = lastWidth - w * scale;
				
				xOffset += deltaWidth * 0.5f;
			}
			else if(yDelta > 0.0f) {
				float lastWidth = w * scale;
				float maxNewHeight = maxWidth / aspectRatio;
				
				float requestedBottom = (padding.top + top + yOffset);
				float boundaryBottom = bottom - padding.bottom;
				if(requestedBottom + maxNewHeight > boundaryBottom)
					maxNewHeight = boundaryBottom - requestedBottom;
				
				float newHeight = Utility.clamp(h * scale + yDelta, h * scale, maxNewHeight);
					
				scale = Utility.clamp(newHeight / h, minScale, 1.0f);
				float deltaWidth = w * scale - lastWidth;
				
				xOffset = Utility.clamp(xOffset - deltaWidth * 0.5f, 0.0f, maxWidth - w * scale);
			}
			break;
		}
		// Mirrors Top along the x axis: the right edge stays fixed, and the height change is
		// centred vertically.
		case Left: {
			if(xDelta > 0.0f) {
				float lastHeight = h * scale;
				float lastWidth = w * scale;
				float lastRight = padding.left + left + xOffset;
				
				scale = Utility.clamp(
						(w * scale - Utility.clamp(xDelta, 0.0f, w * scale)) / w,
						minScale, 1.0f);
				float deltaHeight = lastHeight - h * scale;
				
				xOffset = lastRight + lastWidth - left - padding.left - w * scale;
				yOffset += deltaHeight * 0.5f;
			}
			else if(xDelta < 0.0f) {
				float lastHeight = h * scale;
				float maxNewWidth = maxHeight * aspectRatio;
				
				float requestedLeft = (padding.left + left + xOffset + w * scale);
				float boundaryLeft = padding.left + left;
				if(requestedLeft - maxNewWidth < boundaryLeft)
					maxNewWidth = requestedLeft - boundaryLeft;
				
				float newWidth = Utility.clamp(w * scale - xDelta, w * scale, maxNewWidth);
				
				scale = Utility.clamp(newWidth / w, minScale, 1.0f);
				float deltaHeight = h * scale - lastHeight;
				
				xOffset = requestedLeft - left - padding.left - w * scale;
				yOffset = Utility.clamp(yOffset - deltaHeight * 0.5f, 0.0f, maxHeight - h * scale);
			}
			break;
		}
		// Mirrors Bottom along the x axis: xOffset is unchanged, so the left edge stays.
		case Right: {
			if(xDelta < 0.0f) {
				float lastHeight = h * scale;
				
				scale = Utility.clamp(
						(w * scale + Utility.clamp(xDelta, -1.0f * w * scale, 0.0f)) / w,
						minScale, 1.0f);
				float deltaHeight = lastHeight - h * scale;
				
				yOffset += deltaHeight * 0.5f;
			}
			else if(xDelta > 0.0f) {
				float lastHeight = h * scale;
				float maxNewWidth = maxHeight * aspectRatio;
				
				float requestedLeft = (padding.left + left + xOffset);
				float boundaryRight = right - padding.right;
				if(requestedLeft + maxNewWidth > boundaryRight)
					maxNewWidth = boundaryRight - requestedLeft;
				
				float newWidth = Utility.clamp(w * scale + xDelta, w * scale, maxNewWidth);
					
				scale = Utility.clamp(newWidth / w, minScale, 1.0f);
				float deltaHeight = h * scale - lastHeight;
				
				yOffset = Utility.clamp(yOffset - deltaHeight * 0.5f, 0.0f, maxHeight - h * scale);
			}
			break;
		}
		// A corner drag shrinks only when both deltas point inward and grows only when both point
		// outward; a drag in mixed directions leaves the frame as it is. Shrinking takes the
		// smaller of the two scales, so the box fits both clamped sizes.
		case TopLeft: {
			if(xDelta >= 0.0f && yDelta >= 0.0f) {
				float lastRight = padding.left + left + xOffset + w * scale;
				float lastBottom = padding.top + top + yOffset;
				float lastHeight = h * scale;
				
				float clampedWidth = w * scale - Utility.clamp(xDelta, 0.0f, w * scale);
				float clampedHeight = h * scale - Utility.clamp(yDelta, 0.0f, h * scale);
				
				scale = Math.min(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f)
						);
				
				// Fixes the opposite corner: the right and bottom edges noted before scaling are
				// kept.
				xOffset = lastRight - left - padding.left - w * scale;
				yOffset = lastBottom + lastHeight - top - padding.top - h * scale;
			}
			else if(xDelta <= 0.0f && yDelta <= 0.0f) {
				float lastRight = padding.left + left + xOffset + w * scale;
				float lastBottom = padding.top + top + yOffset + h * scale;
				float maxNewWidth = lastRight - left - padding.left;
				float maxNewHeight = lastBottom - top - padding.top;
				
				float requestedLeft = padding.left + left;
				float requestedTop = padding.top + top;
				if(lastRight - maxNewWidth < requestedLeft)
					maxNewWidth = lastRight - requestedLeft;
				if(lastBottom - maxNewHeight < requestedTop)
					maxNewHeight = lastBottom - requestedTop;
				
				// Cuts whichever cap is too loose so both keep the ratio. For example, caps of 300
				// by 100 at ratio 2 give 150, which exceeds 100, so the width cap becomes 200.
				if(maxNewWidth / aspectRatio > maxNewHeight)
					maxNewWidth = maxNewHeight * aspectRatio;
				else
					maxNewHeight = maxNewWidth / aspectRatio;
				
				float clampedWidth = w * scale - xDelta;
				float clampedHeight = h * scale - yDelta;
				clampedWidth = Utility.clamp(clampedWidth, w * scale, maxNewWidth);
				clampedHeight = Utility.clamp(clampedHeight, h * scale, maxNewHeight);
				
				// Growing takes the larger scale, so the corner follows whichever axis was dragged
				// further; the ratio-matched caps stop it from overflowing.
				scale = Math.max(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f));
				
				xOffset = lastRight - left - padding.left - w * scale;
				yOffset = lastBottom - top - padding.top - h * scale;
			}
			break;
		}
		case TopRight: {
			// The left edge stays, so only yOffset is recomputed, which keeps the bottom edge
			// fixed.
			if(xDelta <= 0.0f && yDelta >= 0.0f) {
				float lastBottom = padding.top + top + yOffset;
				float lastHeight = h * scale;
				
				float clampedWidth = w * scale + Utility.clamp(xDelta, -1.0f * w * scale, 0.0f);
				float clampedHeight = h * scale - Utility.clamp(yDelta, 0.0f, h * scale);
				
				scale = Math.min(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f)
						);
				
				yOffset = lastBottom + lastHeight - top - padding.top - h * scale;
			}
			else if(xDelta >= 0.0f && yDelta <= 0.0f) {
				float lastLeft = padding.left + left + xOffset;
				float lastBottom = padding.top + top + yOffset + h * scale;
				float maxNewWidth = maxWidth;
				float maxNewHeight = lastBottom - top - padding.top;
				
				float requestedRight = right - padding.right;
				float requestedTop = padding.top + top;
				if(lastLeft + maxNewWidth > requestedRight)
					maxNewWidth = requestedRight - lastLeft;
				if(lastBottom - maxNewHeight < requestedTop)
					maxNewHeight = lastBottom - requestedTop;
				
				if(maxNewWidth / aspectRatio > maxNewHeight)
					maxNewWidth = maxNewHeight * aspectRatio;
				else
					maxNewHeight = maxNewWidth / aspectRatio;
				
				float clampedWidth = w * scale + xDelta;
				float clampedHeight = h * scale - yDelta;
				clampedWidth = Utility.clamp(clampedWidth, w * scale, maxNewWidth);
				clampedHeight = Utility.clamp(clampedHeight, h * scale, maxNewHeight);
				
				scale = Math.max(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f));
				
				yOffset = lastBottom - top - padding.top - h * scale;
			}
			break;
		}
		// The top edge stays, so only xOffset is recomputed, which keeps the right edge fixed.
		case BottomLeft: {
			if(xDelta >= 0.0f && yDelta <= 0.0f) {
				float lastLeft = padding.left + left + xOffset;
				float lastWidth = w * scale;
				
				float clampedWidth = w * scale - Utility.clamp(xDelta, 0.0f, w * scale);
				float clampedHeight = h * scale + Utility.clamp(yDelta, -1.0f * h * scale, 0.0f);
				
				scale = Math.min(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f)
						);
				
				xOffset = lastLeft + lastWidth - left - padding.left - w * scale;
			}
			else if(xDelta <= 0.0f && yDelta >= 0.0f) {
				float lastRight = padding.left + left + xOffset + w * scale;
				float lastTop = padding.top + top + yOffset;
				float maxNewWidth = lastRight - left - padding.left;
				float maxNewHeight = maxHeight;
				
				float requestedLeft = padding.left + left;
				float requestedBottom = bottom - padding.bottom;
				if(lastRight - maxNewWidth < requestedLeft)
					maxNewWidth = lastRight - requestedLeft;
				if(lastTop + maxNewHeight > requestedBottom)
					maxNewHeight = requestedBottom - lastTop;
				
				if(maxNewWidth / aspectRatio > maxNewHeight)
					maxNewWidth = maxNewHeight * aspectRatio;
				else
					maxNewHeight = maxNewWidth / aspectRatio;
				
				float clampedWidth = w * scale - xDelta;
				float clampedHeight = h * scale + yDelta;
				clampedWidth = Utility.clamp(clampedWidth, w * scale, maxNewWidth);
				clampedHeight = Utility.clamp(clampedHeight, h * scale, maxNewHeight);
				
				scale = Math.max(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f));
				
				xOffset = lastRight - left - padding.left - w * scale;
			}
			break;
		}
		// The top-left corner is the anchor, so neither offset changes; only scale does.
		case BottomRight: {
			if(xDelta <= 0.0f && yDelta <= 0.0f) {
				float clampedWidth = w * scale + Utility.clamp(xDelta, -1.0f * w * scale, 0.0f);
				float clampedHeight = h * scale + Utility.clamp(yDelta, -1.0f * h * scale, 0.0f);
				
				scale = Math.min(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f)
						);
			}
			else if(xDelta >= 0.0f && yDelta >= 0.0f) {
				float lastLeft = padding.left + left + xOffset;
				float lastTop = padding.top + top + yOffset;
				float maxNewWidth = maxWidth;
				float maxNewHeight = maxHeight;
				
				float requestedRight = right - padding.right;
				float requestedBottom = bottom - padding.bottom;
				if(lastLeft + maxNewWidth > requestedRight)
					maxNewWidth = requestedRight - lastLeft;
				if(lastTop + maxNewHeight > requestedBottom)
					maxNewHeight = requestedBottom - lastTop;
				
				if(maxNewWidth / aspectRatio > maxNewHeight)
					maxNewWidth = maxNewHeight * aspectRatio;
				else
					maxNewHeight = maxNewWidth / aspectRatio;
				
				float clampedWidth = w * scale + xDelta;
				float clampedHeight = h * scale + yDelta;
				clampedWidth = Utility.clamp(clampedWidth, w * scale, maxNewWidth);
				clampedHeight = Utility.clamp(clampedHeight, h * scale, maxNewHeight);
				
				scale = Math.max(
						Utility.clamp(clampedWidth / w, minScale, 1.0f),
						Utility.clamp(clampedHeight / h, minScale, 1.0f));
			}
			break;
		}
		}
		
		// The deltas are used up here, so a later layout with no new movement does not apply them
		// again.
		xDelta = 0.0f;
		yDelta = 0.0f;
		
		// The padding is added back so the nine-patch border wraps the scaled box; the float edges
		// are cast to int, which truncates them.
		return super.setFrame(
				(int) (left + xOffset),
				(int) (top + yOffset),
				(int) (left + xOffset + w * scale + padding.left + padding.right),
				(int) (top + yOffset + h * scale + padding.top + padding.bottom)
				);
	}
}
