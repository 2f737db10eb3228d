/*
 * Shows a bitmap in a rotatable image view inside a dialog, with a crop overlay stretched over the
 * image and a transparent touch view on top that forwards its touches to the overlay. init finds a
 * RelativeLayout by resource name, adds these three views, sizes the overlay and touch view to the
 * image view's bounds, and wires the buttons. The rotation field moves in 90-degree steps and is
 * applied to the image view. On Done, the overlay's scale, offsets and max sizes, with the image
 * rotation, are used to draw the chosen region into modifiedBitmap, which onStart recycles the
 * next time the dialog starts. internalAspectRatio is shared by the overlay and the crop math and
 * is recomputed by setAspectRatio and, in one case, by setBitmap.
 */
package valrarix._engine30;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class DialogImageEditor extends Dialog {

	/**
	 * Receives the touch events of a ClickView, together with that view's left and top position in
	 * its parent and the margins set for the child, so the child can map touch points into its own
	 * inset area.
	 */
	public interface ClickViewChild {
		public void onClickViewEvent(MotionEvent event, int left, int top, Rect margin);
	}

	/**
	 * Clickable view laid over the image view's bounds that takes the touches and passes each one
	 * on to its ClickViewChild.
	 */
	protected class ClickView extends View {

		protected ClickViewChild child = null;

		protected final Rect childMargin = new Rect();

		public ClickView(Context context) {
			super(context);
			this.setClickable(true);
		}

		public void setClickViewChild(ClickViewChild child) {
			this.child = child;
		}

		public void setChildMargin(int left, int top, int right, int bottom)
		{
			this.childMargin.set(left, top, right, bottom);
		}

		/**
		 * Move events are reported as handled without calling View.onTouchEvent while the view is
		 * clickable and enabled; other actions go to super for the standard press and click
		 * handling. The child is told of every event either way, moves included.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean eventOccurred = false;

			if (isClickable() && isEnabled() &&
				event.getAction() == MotionEvent.ACTION_MOVE) {
				// Consume move events without passing them to super
				eventOccurred = true;
			} else {
				// Send to super
				eventOccurred = super.onTouchEvent(event);
			}

			// When the view is disabled or not clickable, the child gets a made-up ACTION_CANCEL
			// instead of the real event, so it can drop any drag in progress. That event is
			// recycled right after the call, so the child must not keep a reference to it.
			if (this.child != null) {
				if (isClickable() && isEnabled()) {
					this.child.onClickViewEvent(event, getLeft(), getTop(), this.childMargin);
				} else {
					// The child should stop all events
					MotionEvent eventCancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0, 0, 0, 0, 0, 0, 0);
					this.child.onClickViewEvent(eventCancel, getLeft(), getTop(), this.childMargin);
					eventCancel.recycle();
				}
			}

			return eventOccurred;
		}
	}

	protected RotatableFixedAspectImageView rotatableFixedAspectImageView;

	protected ImageEditorOverlayView imageEditorOverlayView;

	/**
	 * bitmap is the source image given by the caller; modifiedBitmap is the crop result made on
	 * Done and stays null until then.
	 */
	protected Bitmap bitmap = null;
	protected Bitmap modifiedBitmap = null;

	/**
	 * aspectRatio is the caller's value, where zero or less means follow the bitmap's shape;
	 * internalAspectRatio is the ratio actually handed to the overlay and used for the output
	 * size. Both default to 1, so setBitmap only derives a ratio after setAspectRatio has been
	 * called with zero or less.
	 */
	protected float aspectRatio = 1.0f;
	protected float internalAspectRatio = 1.0f;

	/**
	 * Degrees applied to the image view, kept within 0, 90, 180 or 270 by the button handlers.
	 */
	protected int rotation = 0;

	public DialogImageEditor(Context context, int theme) {
		this(
			context,
			context.getResources().getIdentifier("dialog_image_editor", "layout", context.getPackageName()),
			context.getResources().getDrawable(context.getResources().getIdentifier("crop_frame", "drawable", context.getPackageName())),
			false,
			theme
		);
	}

	public DialogImageEditor(Context context, boolean noTitle, int theme) {
		this(
			context,
			context.getResources().getIdentifier("dialog_image_editor", "layout", context.getPackageName()),
			context.getResources().getDrawable(context.getResources().getIdentifier("crop_frame", "drawable", context.getPackageName())),
			noTitle,
			theme
		);
	}

	public DialogImageEditor(Context context) {
		this(
			context,
			context.getResources().getIdentifier("dialog_image_editor", "layout", context.getPackageName()),
			context.getResources().getDrawable(context.getResources().getIdentifier("crop_frame", "drawable", context.getPackageName())),
			false,
			0
		);
	}

	/**
	 * This method allows you to provide your own background and layout for the image editor. However, if
	 * you do this method, then you MUST provide all of the interface buttons. Please see the default layout
	 * for the required button IDs.
	 */
	public DialogImageEditor(Context context, int customLayoutID, Drawable customBackground, boolean noTitle, int theme) {
		super(context, theme);

		// The no-title feature has to be requested before setContentView adds content to the
		// window, which is why it comes first.
		if (noTitle) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		this.setContentView(customLayoutID);

		// init runs after the content is set because it looks up the image layout and buttons by
		// ID in that content.
		init(customLayoutID, customBackground);
	}

	/**
	 * This method allows an entirely custom view layout with no default layouts. There is the restriction that
	 * the layout must contain a RelativeLayout with an ID of "dialog_image_editor_image_layout". You must also
	 * provide all of the interface buttons. Please see the default layout for the required button IDs.
	 */
	public DialogImageEditor(Context context, View contentView, Drawable customBackground, boolean noTitle, int theme) {
		super(context, theme);

		if (noTitle) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		this.setContentView(contentView);

		// With no layout ID, the search in init for a free image view ID starts at 1.
		init(0, customBackground);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.rotatableFixedAspectImageView.setImageBitmap(this.bitmap);
		// Example: after setAspectRatio(0), a 400x300 bitmap gives internalAspectRatio 400/300,
		// about 1.33; a null bitmap gives 1.
		if (this.aspectRatio <= 0) {
			// Only update the aspect ratio when it was not externally given
			this.internalAspectRatio = (this.bitmap != null) ? (float) this.bitmap.getWidth() / this.bitmap.getHeight() : 1.0f;
			this.imageEditorOverlayView.setAspectRatio(this.internalAspectRatio);
		}
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		// A positive ratio is used as given; otherwise it falls back to the bitmap's width over
		// height, or 1 when no bitmap is set. For example, setAspectRatio(0) with a 1000x500
		// bitmap gives 2.
		this.internalAspectRatio = (this.aspectRatio > 0) ? this.aspectRatio : (this.bitmap != null) ? (float) this.bitmap.getWidth() / this.bitmap.getHeight() : 1.0f;
		this.imageEditorOverlayView.setAspectRatio(this.internalAspectRatio);
	}

	public void setMinScale(float minScale) {
		this.imageEditorOverlayView.setMinScale(minScale);
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public Bitmap getModifiedBitmap() {
		return this.modifiedBitmap;
	}

	public float getAspectRatio() {
		return this.aspectRatio;
	}

	public float getMinScale() {
		return this.imageEditorOverlayView.getMinScale();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Recycling the earlier result means getModifiedBitmap returns null each time the dialog
		// starts again, so a caller must use or copy the result before showing the dialog again.
		if (this.modifiedBitmap != null) {
			this.modifiedBitmap.recycle();
		}
		this.modifiedBitmap = null;
	}

	protected void init(int layoutID, Drawable nineSliceDrawable) {
		final Context context = DialogImageEditor.this.getContext();
		final Resources res = context.getResources();
		final String packageName = context.getPackageName();

		RelativeLayout relativeLayout = (RelativeLayout) DialogImageEditor.this.findViewById(
			res.getIdentifier("dialog_image_editor_image_layout", "id", packageName)
		);
		// The four margins inset the crop overlay inside the image view's bounds and are also
		// added to the image view's padding below.
		final int MARGIN_LEFT = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_left", "dimen", packageName));
		final int MARGIN_RIGHT = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_right", "dimen", packageName));
		final int MARGIN_TOP = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_top", "dimen", packageName));
		final int MARGIN_BOTTOM = res.getDimensionPixelSize(res.getIdentifier("dialog_image_editor_margin_bottom", "dimen", packageName));

		// Setup the rotatable fixed aspect image view
		this.rotatableFixedAspectImageView = new RotatableFixedAspectImageView(context);
		// Starts one above the layout ID and counts up until no view in the dialog has that ID, so
		// the image view gets an ID of its own that the RelativeLayout align rules below can point
		// at. With a layout ID of 0, 1 is tried first.
		int imageViewID = layoutID + 1;
		while (DialogImageEditor.this.findViewById(imageViewID) != null) {
			imageViewID++;
		}
		this.rotatableFixedAspectImageView.setId(imageViewID);
		RelativeLayout.LayoutParams imageViewRLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageViewRLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imageViewRLP.addRule(RelativeLayout.CENTER_VERTICAL);
		this.rotatableFixedAspectImageView.setLayoutParams(imageViewRLP);
		relativeLayout.addView(this.rotatableFixedAspectImageView);// Cropping view
		this.imageEditorOverlayView = new ImageEditorOverlayView(context);
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable with
		// the same drawable.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			this.imageEditorOverlayView.setBackgroundDrawable(nineSliceDrawable);
		} else {
			this.imageEditorOverlayView.setBackground(nineSliceDrawable);
		}
		this.imageEditorOverlayView.setAspectRatio(this.internalAspectRatio);
		// A 0x0 size with all four edges aligned to the image view makes RelativeLayout stretch
		// the overlay to the image view's bounds, less the margins.
		RelativeLayout.LayoutParams cropViewRLP = new RelativeLayout.LayoutParams(0, 0);
		cropViewRLP.leftMargin = MARGIN_LEFT;
		cropViewRLP.rightMargin = MARGIN_RIGHT;
		cropViewRLP.topMargin = MARGIN_TOP;
		cropViewRLP.bottomMargin = MARGIN_BOTTOM;
		cropViewRLP.addRule(RelativeLayout.ALIGN_LEFT, imageViewID);
		cropViewRLP.addRule(RelativeLayout.ALIGN_RIGHT, imageViewID);
		cropViewRLP.addRule(RelativeLayout.ALIGN_TOP, imageViewID);
		cropViewRLP.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewID);
		this.imageEditorOverlayView.setLayoutParams(cropViewRLP);
		relativeLayout.addView(this.imageEditorOverlayView);

		// Setup a clickable view to the image
		ClickView clickView = new ClickView(context);
		clickView.setClickViewChild(this.imageEditorOverlayView);
		clickView.setChildMargin(MARGIN_LEFT, MARGIN_TOP, MARGIN_RIGHT, MARGIN_BOTTOM);
		RelativeLayout.LayoutParams clickViewRLP = new RelativeLayout.LayoutParams(0, 0);
		clickViewRLP.addRule(RelativeLayout.ALIGN_LEFT, imageViewID);
		clickViewRLP.addRule(RelativeLayout.ALIGN_RIGHT, imageViewID);
		clickViewRLP.addRule(RelativeLayout.ALIGN_TOP, imageViewID);
		clickViewRLP.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewID);
		clickView.setLayoutParams(clickViewRLP);
		relativeLayout.addView(clickView);

		// Pad the default image view size so it does not get larger than the crop frame
		final Rect nineSliceRect = new Rect();
		// The image view's padding is the frame's nine-patch padding plus the margin on each side,
		// so the picture sits within the frame's content area. For example, a padding of 10 and a
		// margin of 8 give 18 pixels on that side. With no background the padding is just the
		// margins.
		NinePatchDrawable nineSlicePatch = (NinePatchDrawable) this.imageEditorOverlayView.getBackground();
		if (nineSlicePatch != null) {
			nineSlicePatch.getPadding(nineSliceRect);
		}
		this.rotatableFixedAspectImageView.setPadding(
			nineSliceRect.left + MARGIN_LEFT, nineSliceRect.top + MARGIN_TOP,
			nineSliceRect.right + MARGIN_RIGHT, nineSliceRect.bottom + MARGIN_BOTTOM
		);

		// Connect each button
		final View btnRotateCCW = DialogImageEditor.this.findViewById(res.getIdentifier("dialog_image_editor_rotate_ccw", "id", packageName));
		final View btnRotateCW = DialogImageEditor.this.findViewById(res.getIdentifier("dialog_image_editor_rotate_cw", "id", packageName));
		final View btnHelp = DialogImageEditor.this.findViewById(res.getIdentifier("dialog_image_editor_help", "id", packageName));
		final View btnCancel = DialogImageEditor.this.findViewById(res.getIdentifier("dialog_image_editor_cancel", "id", packageName));
		final View btnReset = DialogImageEditor.this.findViewById(res.getIdentifier("dialog_image_editor_reset", "id", packageName));
		final View btnDone = DialogImageEditor.this.findViewById(res.getIdentifier("dialog_image_editor_ok", "id", packageName));

		btnRotateCCW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps below zero: 0 minus 90 gives -90, then 270. The overlay is reset on each
				// turn, so any earlier crop placement is dropped.
				DialogImageEditor.this.rotation -= 90;
				if (DialogImageEditor.this.rotation < 0) {
					DialogImageEditor.this.rotation += 360;
				}
				DialogImageEditor.this.imageEditorOverlayView.reset();
				DialogImageEditor.this.rotatableFixedAspectImageView.setRotation(DialogImageEditor.this.rotation);
			}
		});

		btnRotateCW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogImageEditor.this.rotation += 90;
				// Wraps at a full turn: 270 plus 90 gives 360, then 0.
				if (DialogImageEditor.this.rotation >= 360) {
					DialogImageEditor.this.rotation -= 360;
				}
				DialogImageEditor.this.imageEditorOverlayView.reset();
				DialogImageEditor.this.rotatableFixedAspectImageView.setRotation(DialogImageEditor.this.rotation);
			}
		});

		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast toast = Toast.makeText(
					context,
					res.getString(res.getIdentifier("dialog_image_editor_help_content", "string", packageName)),
					Toast.LENGTH_LONG
				);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset()/2, 200);
				toast.show();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing without Done leaves modifiedBitmap null, since onStart cleared it.
				DialogImageEditor.this.dismiss();
			}
		});

		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the rotation and the overlay's crop placement.
				DialogImageEditor.this.rotation = 0;
				DialogImageEditor.this.imageEditorOverlayView.reset();
				DialogImageEditor.this.rotatableFixedAspectImageView.setRotation(DialogImageEditor.this.rotation);
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no bitmap set, Done only dismisses and modifiedBitmap stays null.
				if (DialogImageEditor.this.bitmap != null) {
					final int calculatedMaxWidth = DialogImageEditor.this.imageEditorOverlayView.getCalculatedMaxWidth();
					final int calculatedMaxHeight = DialogImageEditor.this.imageEditorOverlayView.getCalculatedMaxHeight();
					final float scale = DialogImageEditor.this.imageEditorOverlayView.getScale();
					final float rotation = DialogImageEditor.this.rotatableFixedAspectImageView.getRotation();
					final int xOffset = DialogImageEditor.this.imageEditorOverlayView.getXOffset();
					final int yOffset = DialogImageEditor.this.imageEditorOverlayView.getYOffset();

					int modifiedBitmapWidth = 0;
					int modifiedBitmapHeight = 0;

					// Output size comes from the scaled bitmap side that spans the crop width,
					// with the other side taken from the aspect ratio and capped by the scaled
					// other side. Example: a 1000x800 bitmap, scale 0.5 and ratio 1 give width 500
					// and height 500; 500 is more than the scaled height 400, so the result is
					// 400x400. At 90 and 270 degrees the bitmap's width and height trade places.
					if ((rotation == 0) || (rotation == 180)) {
						// Crop covers portrait or landscape, depending on the aspect ratio
						modifiedBitmapWidth = (int) (DialogImageEditor.this.bitmap.getWidth() * scale + 0.5f);// Add 0.5f to round
						modifiedBitmapHeight = (int) (modifiedBitmapWidth / DialogImageEditor.this.internalAspectRatio + 0.5f);// Add 0.5f to round
						if (modifiedBitmapHeight > (int)(DialogImageEditor.this.bitmap.getHeight() * scale + 0.5f))
						{
							// Reverse the calculations so portrait is resolved also
							modifiedBitmapHeight = (int) (DialogImageEditor.this.bitmap.getHeight() * scale + 0.5f);
							modifiedBitmapWidth = (int) (modifiedBitmapHeight * DialogImageEditor.this.internalAspectRatio + 0.5f);
						}
					} else {
						// Crop is rotated 90, 270 degrees
						modifiedBitmapWidth = (int) (DialogImageEditor.this.bitmap.getHeight() * scale + 0.5f);// Add 0.5f to round
						modifiedBitmapHeight = (int) (modifiedBitmapWidth / DialogImageEditor.this.internalAspectRatio + 0.5f);// Add 0.5f to round
						if (modifiedBitmapHeight > (int)(DialogImageEditor.this.bitmap.getWidth() * scale + 0.5f))
						{
							// Reverse the calculations so portrait is resolved also
							modifiedBitmapHeight = (int) (DialogImageEditor.this.bitmap.getWidth() * scale + 0.5f);
							modifiedBitmapWidth = (int) (modifiedBitmapHeight * DialogImageEditor.this.internalAspectRatio + 0.5f);
						}
					}

					// Example: max width 500, max height 400 and ratio 1 at 0 degrees give 500 for
					// the check, which is more than 400, so ratio is the bitmap height over 400;
					// for an 800-pixel-high bitmap that is 2, and an overlay offset of 30 becomes
					// 60 bitmap pixels.
					float ratio = 0.0f;
					// The image fills the view along either its width or its height, depending on the
					// aspect ratio. This ratio maps the overlay's offsets in view pixels back to the
					// original bitmap's pixels.
					if ((rotation == 0) || (rotation == 180)) {
						// Crop is not rotated
						if ((int) (calculatedMaxWidth / DialogImageEditor.this.internalAspectRatio + 0.5f) <= calculatedMaxHeight) {
							ratio = DialogImageEditor.this.bitmap.getWidth() / (float)calculatedMaxWidth;
						} else {
							ratio = DialogImageEditor.this.bitmap.getHeight() / (float)calculatedMaxHeight;
						}
					} else {
						// Crop is rotated 90, 270 degrees
						if ((int) (calculatedMaxWidth / DialogImageEditor.this.internalAspectRatio + 0.5f) <= calculatedMaxHeight) {
							ratio = DialogImageEditor.this.bitmap.getHeight() / (float)calculatedMaxWidth;
						} else {
							ratio = DialogImageEditor.this.bitmap.getWidth() / (float)calculatedMaxHeight;
						}
					}

					// The casts truncate, so fractional offsets round toward zero.
					int modifiedBitmapXOffset = (int)(xOffset * ratio);
					int modifiedBitmapYOffset = (int)(yOffset * ratio);

					// The following matrix represents the rotation and translation for getting the crop bitmap
					Matrix cropMatrix = new Matrix();
					cropMatrix.reset();

					// The image is rotated about its central point
					cropMatrix.postTranslate(DialogImageEditor.this.bitmap.getWidth() * -0.5f, DialogImageEditor.this.bitmap.getHeight() * -0.5f);
					cropMatrix.postRotate(rotation);

					// Move the rotated image back so its top-left corner is at the origin
					if ((rotation == 0) || (rotation == 180)) {
						cropMatrix.postTranslate(DialogImageEditor.this.bitmap.getWidth() * 0.5f, DialogImageEditor.this.bitmap.getHeight() * 0.5f);
					} else {
						cropMatrix.postTranslate(DialogImageEditor.this.bitmap.getHeight() * 0.5f, DialogImageEditor.this.bitmap.getWidth() * 0.5f);
					}

					// Shift by the crop offset in bitmap pixels
					cropMatrix.postTranslate(-1.0f * modifiedBitmapXOffset, -1.0f * modifiedBitmapYOffset);

					// Draw the cropped bitmap
					DialogImageEditor.this.modifiedBitmap = Bitmap.createBitmap(modifiedBitmapWidth, modifiedBitmapHeight, Bitmap.Config.ARGB_8888);
					DialogImageEditor.this.modifiedBitmap.setDensity(DialogImageEditor.this.bitmap.getDensity());
					Canvas modifiedBitmapCanvas = new Canvas(DialogImageEditor.this.modifiedBitmap);
					modifiedBitmapCanvas.drawBitmap(DialogImageEditor.this.bitmap, cropMatrix, null);
				}

				// Reached whether or not a bitmap was cropped, so Done always closes the dialog.
				DialogImageEditor.this.dismiss();
			}
		});
	}
}
