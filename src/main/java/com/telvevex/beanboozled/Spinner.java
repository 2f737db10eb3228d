package com.telvevex.beanboozled;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;

import valrarix._engine30.CurvedPath;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * The spinner.
 */
public class Spinner {

	// Interface for listener to the flavor changing
	
	public interface OnFlavorChangedListener {
		/**
		 * flavorId is the resource id from the edition's array, or 0 where the entry has none.
		 */
		public void onFlavorChanged(int flavorIndex, int flavorId);
	}
	
	// Interface for listener to the spinner spinning

	public interface SpinnerListener {
		/** Notification that the spinner has started moving (randomly or to a specified flavor). */
		public void onSpinnerStarted(int targetFlavor, boolean random);
	}
	
	// Keys for instance state saving
	
	private static final String BUNDLE_KEY_EDITION = "spinner_edition";
	private static final String BUNDLE_KEY_ROTATION = "spinner_rotation";
	private static final String BUNDLE_KEY_FLAVORS_IN_STOCK = "spinner_flavors_in_stock";
	private static final String BUNDLE_KEY_SPINNING = "spinner_spinning";
	private static final String BUNDLE_KEY_SPIN_TIME = "spinner_spin_time";
	private static final String BUNDLE_KEY_SPIN_DURATION = "spinner_spin_duration";
	private static final String BUNDLE_KEY_ANGLE_GRAPH = "spinner_angle_graph";
	private static final String BUNDLE_KEY_TARGET_INDEX = "spinner_target_index";
	private static final String BUNDLE_KEY_TARGET_ANGLE = "spinner_target_angle";
	private static final String BUNDLE_KEY_TARGET_ANGLE_INT = "spinner_target_angle_int";

	private static final String BUNDLE_KEY_VECTOR3_X = ".x";
	private static final String BUNDLE_KEY_VECTOR3_Y = ".y";
	private static final String BUNDLE_KEY_VECTOR3_Z = ".z";

	private static final String BUNDLE_KEY_CURVED_PATH_START = ".start";
	private static final String BUNDLE_KEY_CURVED_PATH_END = ".end";
	private static final String BUNDLE_KEY_CURVED_PATH_BEZIER = ".bezier";

	// Constants
	
	private static final float FLAVOR_BORDER_BUFFER = 1.5f; // Adjusted the spin angle so the target flavor isn't near a border of another flavor
	
	private final static float SPINNER_VELOCITY_DECAY = 4.0f; // Angular velocity is reduced by 4 degrees per second each simulation step while spinning
	private final static float SPINNER_SIMULATION_TIMESTEP = 1 / 30.0f; // Assume spins are simulated at 33 milliseconds or ~30 fps
			
	// Variables
	
	private int editionId;
	private Editions.EditionInfo editionInfo;
	
	private int flavorCount; // The total number of flavors from the edition
	private int[] flavorIds; // Store flavor name resource Ids
	private boolean[] flavorInStock; // Whether each flavor is in stock
	private boolean allFlavorsExhausted;
	private float rotation; // The rotation of the spinner, in degrees
	private float flavorWidth; // The width of a (continuous slice of) flavor in degrees
		
	private int targetIndex; // The target flavor index, while spinning
	
	private float targetAngle; // The target angle, while spinning (will match targetAngleInt when represented as a float)
	private int targetAngleInt; // The target angle as an integer*1000, while spinning
	
	private boolean spinning;
	private float spinTime;
	private float spinDuration;
	private final CurvedPath spinnerAngleGraph = new CurvedPath();
	private final Vector3 spinnerAngleVector = new Vector3(); // Holds the current angle when solving spinnerAngleGraph
	
	private int flavorIndex;
	
	private List<OnFlavorChangedListener> listeners = new ArrayList<OnFlavorChangedListener>();
	private List<SpinnerListener> spinnerListeners = new ArrayList<SpinnerListener>();
	
	// Constructor
	
	public Spinner(Context context, int editionId, Bundle savedInstanceState) {
		
		// Save edition

		this.editionId = editionId;
		editionInfo = Editions.getEditionInfo(editionId);
		
		// Store the flavor Ids and create flavorInStock array

		TypedArray flavorArray = context.getResources().obtainTypedArray(editionInfo.spinnerFlavorArrayResId);
		flavorCount = flavorArray.length();
		// flavorWidth, flavorInStock and flavorIds must exist before initializeFromBundle and
		// resetFlavors, which read them.
		flavorWidth = 360.0f / flavorCount;  
		flavorInStock = new boolean[flavorCount];
		flavorIds = new int[flavorCount];
		for (int i = 0; i < flavorArray.length(); i++)
			flavorIds[i] = flavorArray.getResourceId(i, 0);
		flavorArray.recycle();
		
		// Try to initialize from saved instance state (exhausted flavors, position of spinner, etc)
		
		if (!initializeFromBundle(savedInstanceState)) {
			
			// Save state information that isn't initialized from an existing bundle
			
			// Store rotation, defaulting to the first flavor
			resetFlavors();
			rotation = getDefaultRotation();
			
			// Initialize target flavor / angle (see spin method)
			targetIndex = 0;
			targetAngle = rotation;
			targetAngleInt = roundAngle(targetAngle);
			
		}
		
		// Taken from the final rotation, so update reports a change only when a spin crosses into
		// another flavor.
		flavorIndex = getFlavorIndex();
	}
	
	// Save and restore instance state
	
	private boolean initializeFromBundle(Bundle savedInstanceState) {
		// Returning false makes the constructor reset stock, rotation and target fields. Any field
		// assigned here before a later failure is therefore overwritten.
		if (savedInstanceState == null)
			return false;
		
		// A missing edition key reads as 0.
		int savedEdition = savedInstanceState.getInt(BUNDLE_KEY_EDITION, 0);
		if (editionId != savedEdition) // Verify edition
			return false;
		
		// Restore spinner state
		
		boolean[] savedFlavorsInStock = savedInstanceState.getBooleanArray(BUNDLE_KEY_FLAVORS_IN_STOCK);
		// A stock array of another length does not fit this edition's flavor list, so it is
		// rejected and defaults are used.
		if (savedFlavorsInStock == null || savedFlavorsInStock.length != flavorIds.length)
			return false;
		
		float savedRotation = savedInstanceState.getFloat(BUNDLE_KEY_ROTATION, getDefaultRotation());
		targetIndex = savedInstanceState.getInt(BUNDLE_KEY_TARGET_INDEX, 0);
		targetAngle = savedInstanceState.getFloat(BUNDLE_KEY_TARGET_ANGLE, editionInfo.spinnerOffset + flavorWidth / 2);
		targetAngleInt = savedInstanceState.getInt(BUNDLE_KEY_TARGET_ANGLE_INT, roundAngle(editionInfo.spinnerOffset + flavorWidth / 2));
		boolean savedSpinning = savedInstanceState.getBoolean(BUNDLE_KEY_SPINNING, false);
		float savedSpinDuration = savedInstanceState.getFloat(BUNDLE_KEY_SPIN_DURATION, 0);
		float savedSpinTime = savedInstanceState.getFloat(BUNDLE_KEY_SPIN_TIME, 0);
		
		// The curve is needed only while spinning. spinTime and spinDuration are likewise read
		// only then, matching onSaveInstanceState, which writes them only while spinning.
		if (savedSpinning && !getCurvedPathFromBundle(savedInstanceState, BUNDLE_KEY_ANGLE_GRAPH, spinnerAngleGraph))
			return false;
		
		// Success -- set all spinner variables
		
		flavorInStock = savedFlavorsInStock;
		checkAllFlavorsExhausted(); // Set variable to know if all flavors have been exhausted
		
		rotation = savedRotation;
		spinning = savedSpinning;
		
		if (spinning) {
			spinDuration = savedSpinDuration;
			spinTime = savedSpinTime;
		}
		
		return true;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BUNDLE_KEY_EDITION, editionId);
		
		outState.putFloat(BUNDLE_KEY_ROTATION, rotation);
		outState.putBooleanArray(BUNDLE_KEY_FLAVORS_IN_STOCK, flavorInStock);
		outState.putBoolean(BUNDLE_KEY_SPINNING, spinning);
		outState.putInt(BUNDLE_KEY_TARGET_INDEX, targetIndex);
		outState.putFloat(BUNDLE_KEY_TARGET_ANGLE, targetAngle);
		outState.putInt(BUNDLE_KEY_TARGET_ANGLE_INT, targetAngleInt);
		
		if (spinning && spinnerAngleGraph != null) {
			outState.putFloat(BUNDLE_KEY_SPIN_DURATION, spinDuration);
			outState.putFloat(BUNDLE_KEY_SPIN_TIME, spinTime);
			putCurvedPathInBundle(outState, BUNDLE_KEY_ANGLE_GRAPH, spinnerAngleGraph);
		}
	}
	
	private void putCurvedPathInBundle(Bundle b, String key, CurvedPath curve) {
		Vector3 start = new Vector3();
		Vector3 end = new Vector3();
		Vector3 bezier = new Vector3();
		curve.getStart(start);
		curve.getEnd(end);
		// Only control point 0 is saved, matching the single control set by setBezier.
		curve.getControl(0, bezier);
		putVector3InBundle(b, key + BUNDLE_KEY_CURVED_PATH_START, start);
		putVector3InBundle(b, key + BUNDLE_KEY_CURVED_PATH_END, end);
		putVector3InBundle(b, key + BUNDLE_KEY_CURVED_PATH_BEZIER, bezier);
	}
	
	private boolean getCurvedPathFromBundle(Bundle b, String key, CurvedPath curve) {
		if (b == null)
			return false;
		Vector3 start = getVector3FromBundle(b, key + BUNDLE_KEY_CURVED_PATH_START);
		Vector3 end = getVector3FromBundle(b, key + BUNDLE_KEY_CURVED_PATH_END);
		Vector3 bezier = getVector3FromBundle(b, key + BUNDLE_KEY_CURVED_PATH_BEZIER);
		if (start == null || end == null || bezier == null)
			return false;
		curve.setStart(start.x, start.y, start.z);
		curve.setEnd(end.x, end.y, end.z);
		curve.setBezier(bezier.x, bezier.y, bezier.z);
		return true;
	}
	
	private void putVector3InBundle(Bundle b, String key, Vector3 v) {
		b.putFloat(key + BUNDLE_KEY_VECTOR3_X, v.x);
		b.putFloat(key + BUNDLE_KEY_VECTOR3_Y, v.y);
		b.putFloat(key + BUNDLE_KEY_VECTOR3_Z, v.z);
	}
	
	/**
	 * Never returns null for a non-null bundle; absent keys read as 0.
	 */
	private Vector3 getVector3FromBundle(Bundle b, String key) {
		if (b == null)
			return null;
		Vector3 v = new Vector3();
		v.x = b.getFloat(key + BUNDLE_KEY_VECTOR3_X, 0.0f);
		v.y = b.getFloat(key + BUNDLE_KEY_VECTOR3_Y, 0.0f);
		v.z = b.getFloat(key + BUNDLE_KEY_VECTOR3_Z, 0.0f);
		return v;
	}
	
	// Update
	
	public void update(float timeDelta) {
		
		// The curved path that represents the angle of the spinner is used to determine position as a function of time
		// If the spinner is currently spinning, find the spinner's angle and update flavor
		
		if (spinning) {
			
			// Move spinner along spinnerAngleGraph
			
			spinTime += timeDelta;
			if (spinTime >= spinDuration) {
				spinTime = spinDuration;
				spinning = false;
			}
			synchronized (spinnerAngleGraph) {
				// spinTime was clamped to spinDuration, so the last frame solves at offset 1 and
				// places the spinner at the end even though spinning is already false. The y % 360
				// below keeps y's sign.
				spinnerAngleGraph.solveForOffset(spinTime / spinDuration, spinnerAngleVector);
			}
			
			// Set spinner rotation from the angle determined from the spinnerAngleGraph
			
			rotation = spinnerAngleVector.y % 360;
			
			// Get index of current flavor (percentages of each flavor is uniform)
			
			int newFlavorIndex = getFlavorIndex();
			if (newFlavorIndex != flavorIndex) {
				flavorIndex = newFlavorIndex;
				onFlavorChanged(); 
			}
		}
		
	}
	
	// Flavor index and spinner rotation methods

	public float getRotation() {
		return rotation;
	}
	
	/**
	 * Default spinner rotation, for starting.
	 */
	private float getDefaultRotation() {
		if (editionInfo != null)
			return editionInfo.spinnerOffset + flavorWidth / 2;
		else
			return 0.0f;
	}
	
	/**
	 * Get the index of the current flavor.
	 * 
	 * @return The flavor index
	 */
	public int getFlavorIndex() {
		return getFlavorIndex(rotation);
	}
	
	/**
	 * Get the index of a given flavor rotation based on the spinner's edition.
	 * 
	 * @param spinnerRotation The rotation to use to compute the flavor index
	 * 
	 * @return The flavor index
	 */
	private int getFlavorIndex(float spinnerRotation) {
		// Adding 360 keeps the modulo non-negative while rotation minus offset stays above -360.
		// Example: 12 flavors (30 degrees each), offset 10 and rotation 55 give (55 - 10 + 360) %
		// 360 = 45, which is index 1.
		return (int) Math.floor(((spinnerRotation - editionInfo.spinnerOffset + 360) % 360) / flavorWidth);
	}
	
	/**
	 * Get the angle (center of a flavor) from the given flavor index.
	 * 
	 * @param flavorIndex The index of the flavor
	 */
	private float getRotationFromFlavorIndex(int flavorIndex) {
		return flavorIndex * flavorWidth + 0.5f * flavorWidth + editionInfo.spinnerOffset;
	}
	
	/**
	 * If the given spinner angle is within FLAVOR_BORDER_BUFFER of the flavor boundary,
	 * adjust the angle to be FLAVOR_BORDER_BUFFER inside that flavor's borders.  This allows
	 * the center of the flavor to be stopped on the pointer without being on the boundary
	 * between the flavors.
	 */
	private float bufferAngle(float newSpinnerAngle) {
		int newSpinnerIndex = getFlavorIndex(newSpinnerAngle);
		float leftAngle = wrapAngle(newSpinnerIndex * flavorWidth + editionInfo.spinnerOffset);
		float rightAngle = wrapAngle((newSpinnerIndex + 1) * flavorWidth + editionInfo.spinnerOffset);
		
		// Don't land on the left border, adjust angle FLAVOR_BORDER_BUFFER degrees into the correct flavor borders
		if (wrapAngle(newSpinnerAngle - leftAngle) < FLAVOR_BORDER_BUFFER) {
			// Example with width 30 and offset 10: 41 is 1 degree past the left border at 40 and
			// becomes 41.5. 69 is 1 degree short of 70 and becomes 68.5.
			return wrapAngle(leftAngle + FLAVOR_BORDER_BUFFER);
		}
		
		// Don't land on the right border
		if (wrapAngle(rightAngle - newSpinnerAngle) < FLAVOR_BORDER_BUFFER) {
			return wrapAngle(rightAngle - FLAVOR_BORDER_BUFFER);
		}
		
		return newSpinnerAngle;
	}
	
	/**
	 * Round the given angle, converting it to an integer with a precision of 0.001 degrees.
	 * 
	 * @param angle The angle to round
	 */
	private int roundAngle(float angle) {
		// Floors rather than rounds: 12.3456 becomes 12345, and negative angles move further down.
		return (int) Math.floor(angle * 1000.0);
	}
	
	// Flavor state methods

	public int getFlavorCount() {
		return flavorCount;
	}
	
	public boolean isFlavorInStock() {
		return isFlavorInStock(flavorIndex);
	}
	
	/**
	 * Out-of-range indices count as out of stock, so random angles mapping outside the range are
	 * rejected.
	 */
	public boolean isFlavorInStock(int flavorIndex) {
		if (flavorIndex < 0 || flavorIndex >= flavorCount)
			return false;
		return flavorInStock[flavorIndex];
	}
	
	public void setFlavorInStock(int flavorIndex, boolean inStock) {
		if (flavorIndex >= 0 && flavorIndex < flavorCount)
			flavorInStock[flavorIndex] = inStock;
		checkAllFlavorsExhausted();
	}
	
	public boolean isAllFlavorsExhausted() {
		return allFlavorsExhausted;
	}
	
	public boolean isAnyFlavorExhausted() {
		if (flavorInStock != null) {
			for (int i = 0; i < flavorInStock.length; i++)
				if (!flavorInStock[i])
					return true;
		}
		return false;
	}
	
	public void resetFlavors() {
		for (int i = 0; i < flavorCount; i++)
			flavorInStock[i] = true;
		allFlavorsExhausted = false;
	}
	
	public int getFlavorId() {
		return flavorIds[flavorIndex];
	}

	public String getTexture() {
		return editionInfo.spinnerTextureName;
	}
	
	public int getTargetFlavorIndex() {
		return targetIndex;
	}
	
	public float getTargetAngle() {
		return targetAngle;
	}
	
	public int getTargetAngleInt() {
		return targetAngleInt;
	}
	
	public void spin() {
		spin(-1, true);
	}
	
	public void spin(int flavorIndex) {
		spin(flavorIndex, false);
	}
	
	public void spin(float angle) {
		// Example: angle -20 with offset 10 gives -10, then 350. The double modulo maps negative
		// values into 0 to 360.
		angle = ((angle + editionInfo.spinnerOffset) % 360 + 360) % 360;
		spin(angle, roundAngle(angle), false);
	}
	
	/**
	 * angleInt already includes the edition offset, as getTargetAngleInt returns it, and is used
	 * unchanged. spin(float) instead takes an angle without the offset and adds spinnerOffset
	 * itself.
	 */
	public void spinInt(int angleInt) {
		spin(angleInt / 1000.0f, angleInt, false);
	}
	
	public void spinInterrupt(float angle) {
		angle = ((angle + editionInfo.spinnerOffset) % 360 + 360) % 360;
		spinToNewAngle(angle, roundAngle(angle));
	}
	
	public void spinInterruptInt(int angleInt) {
		spinToNewAngle(angleInt / 1000.0f, angleInt);
	}
	
	/**
	 * Internal spin overload.  Takes a flavor index, if specified (0 or above),
	 * or picks a random flavor that hasn't been exhausted.
	 */
	private void spin(int specifiedFlavorIndex, boolean random) {
		
		// Can't look for another flavor if everything has been spun
		if (allFlavorsExhausted && (specifiedFlavorIndex <= -1)) {
			return;
		}
		
		// Get spin target angle, and spin
		float targetAngle;
		// A negative index picks a random in-stock flavor. A specified index is wrapped by
		// flavorCount (14 with 12 flavors gives 2), lands on the flavor's center and is allowed
		// even when all flavors are exhausted.
		if (specifiedFlavorIndex < 0) {
			while (true) {
				// Rejection sampling: this repeats until the angle falls in an in-stock flavor, so
				// it ends only if at least one flavor is in stock. The allFlavorsExhausted check
				// above is recomputed only in checkAllFlavorsExhausted.
				float newSpinnerAngle = GlobalRand.floatRange(0.0f, 360.0f);
				if (isFlavorInStock(getFlavorIndex(newSpinnerAngle))) {
					targetAngle = bufferAngle(newSpinnerAngle);
					break;
				}
			}
		}
		else {
			// Map to a valid index in case flavorIndex is higher than the flavorCount for this edition
			targetAngle = getRotationFromFlavorIndex(specifiedFlavorIndex % flavorCount);
		}
		spin(targetAngle, roundAngle(targetAngle), random);
	}
	
	/**
	 * Main internal spin method used by all public spin methods, the final functional method for setting up
	 * the spinner's spin.
	 * 
	 * @param angle The angle to stop at.  Must be in the range 0 to 360.
	 * @param angleInt The integer representation of the angle to stop at. Must be in the range 0 to 360000.
	 * @param random True if this spin operation was at random, false otherwise (used for SpinnerListener calls)
	 */
	private void spin(float angle, int angleInt, boolean random) {
		if (spinning)
			return;
		
		// The angular velocity (in degrees per second) decays linearly until it reaches 0 and the spinner stops.
		// It changes by -SPINNER_VELOCITY_DECAY each step (SPINNER_SIMULATION_TIMESTEP seconds per step) until
		// the velocity reaches 0.
		
		// Find out how long the spin will take and the accumulated angle change over that time.
		// The duration is at least 1 second.
		
		float initialVelocity = Math.abs(SPINNER_VELOCITY_DECAY) * 179.99998f; // Initial angular velocity in degrees per second
		
		// Determine decay to use  (+: initial < 0, - initial speed > 0)
		float decay = SPINNER_VELOCITY_DECAY;
		// The velocity is positive here, so decay always becomes -4. The check makes decay oppose
		// the velocity's sign.
		if (Math.signum(initialVelocity) == Math.signum(decay))
			decay = SPINNER_VELOCITY_DECAY * Math.signum(-initialVelocity); // Use -1 instead of 1
		
		// The start velocity is 4 * 179.99998, about 720 degrees per second, and decay is -4. That
		// gives 180 steps. The loop sums to about 2172 degrees, the duration is 180 / 30 = 6
		// seconds, and rotationAtEnd is about 12 degrees after the modulo below.
		int totalIterations = (int) Math.ceil(Math.abs(initialVelocity) / Math.abs(decay));
		float spinnerAngleChange = 0;
		float instantaneousChange = initialVelocity;
		for (int i = 0; i < totalIterations; i++) {
			spinnerAngleChange += instantaneousChange * SPINNER_SIMULATION_TIMESTEP;
			instantaneousChange += decay;
		}
		// The 1-second floor also covers zero iterations.
		float spinDuration = Math.max(1.0f, totalIterations * SPINNER_SIMULATION_TIMESTEP); // Adjust time to be at least 1 second long
		float rotationAtEnd = spinnerAngleChange; // Ending angle of the simulated spin
		
		if (rotationAtEnd < 0.0f) {
			rotationAtEnd = ((rotationAtEnd % 360.0f) + 360.0f) % 360.0f;
		}
		else {
			rotationAtEnd %= 360.0f;
		}
		
		// Get a rotationChange for this final rotation, needed to land on the target angle.  If the extra change is
		// 180 degrees or less, add it.  But if it's greater, subtract the remainder to 360 degrees instead.
		float rotationChange;
		if (rotationAtEnd <= angle)
			rotationChange = angle - rotationAtEnd;
		else
			rotationChange = 360 - (rotationAtEnd - angle);
		
		// This picks the shorter correction. For example, rotationAtEnd 12 and target 300 give
		// 288, which is over 180. So 72 degrees are taken off the simulated travel instead of
		// adding 288.
		if (rotationChange > 180.0f)
			rotationChange = spinnerAngleChange - (360.0f - rotationChange);
		else
			rotationChange = spinnerAngleChange + rotationChange;
		
		targetIndex = getFlavorIndex(angle);
		// Stored with the edition offset removed, in the same frame spin(float) accepts.
		// targetAngleInt keeps the offset.
		targetAngle = ((angle - editionInfo.spinnerOffset) % 360 + 360) % 360; 
		targetAngleInt = angleInt;
		
		// The curve, spinDuration, spinTime and spinning change together under the curve's lock,
		// so a solve holding the same lock never sees a half-set spin.
		synchronized (spinnerAngleGraph) {
			// The end y is an absolute angle, not an offset from the start rotation. It equals the
			// target plus whole turns, because spinnerAngleChange plus the correction lands on the
			// target modulo 360. That is why update's % 360 ends exactly on the target.
			spinnerAngleGraph.setStart(0, rotation, 0);
			spinnerAngleGraph.setEnd(spinDuration, rotationChange, 0);
			spinnerAngleGraph.setBezier(0, rotationChange, 0);
			this.spinDuration = spinDuration; // This is the total spin time
			spinTime = 0;
			spinning = true;
		}
		
		// Notify listeners
		for (SpinnerListener l : spinnerListeners)
			l.onSpinnerStarted(getFlavorIndex(angle), random);
	}
	
	/**
	 * Start spinning to a new angle, mixing it into the curve if it is still spinning.
	 */
	private void spinToNewAngle(float angle, int angleInt) {
		if (!spinning) {
			// Not already spinning, just call spin
			spin(angle, angleInt, false);
			return;
		}
		
		// Spinner is already spinning.  If it is at the end or at the very beginning of the spin, just start a
		// regular spin.
		
		if (spinDuration - spinTime <= 0.0f || spinTime == 0.0f) {
			// Spinner is already within the last frame of updates, or at very beginning of spin.  Set spinning to false,
			// and use regular spin behavior to start a new spin path
			spinning = false;
			// spinning must be cleared first, since spin returns at once while it is set.
			spin(angle, angleInt, false);
			return;
		}
		
		// The spinner is somewhere in the middle of spinning.  Get the change in rotation by looking at the angle
		// values of the previous and current values of the spinner curve.  Divide by the change in time to get
		// the spinner's angular velocity.
		
		float timeDelta = SPINNER_SIMULATION_TIMESTEP;
		float curTime = spinTime;
		// Clamped at 0, so early in a spin the velocity comes from a window shorter than one
		// timestep.
		float prevTime = Math.max(curTime - timeDelta, 0.0f);
		
		float prevRotation;
		float curRotation;
		synchronized (spinnerAngleGraph) {
			spinnerAngleGraph.solveForOffset(prevTime / spinDuration, spinnerAngleVector);
			prevRotation = spinnerAngleVector.y;
			spinnerAngleGraph.solveForOffset(curTime / spinDuration, spinnerAngleVector); // curTime is same as spinTime
			curRotation = spinnerAngleVector.y;
		}
		
		// Determine decay to use  (+: initial < 0, - initial speed > 0)
		float velocity = (curRotation - prevRotation) / (curTime - prevTime);
		float decay = SPINNER_VELOCITY_DECAY;
		if (Math.signum(velocity) == Math.signum(decay))
			decay = SPINNER_VELOCITY_DECAY * Math.signum(-velocity); // Use -1 instead of 1
		
		// Calculate duration and spin change, similar to spin(...)
		
		int totalIterations = (int) Math.ceil(Math.abs(velocity) / Math.abs(decay));
		float spinnerAngleChange = 0;
		float instantaneousChange = velocity;
		for (int i = 0; i < totalIterations; i++) {
			spinnerAngleChange += instantaneousChange * SPINNER_SIMULATION_TIMESTEP;
			instantaneousChange += decay;
		}
		float newSpinDuration = Math.max(1.0f, totalIterations * SPINNER_SIMULATION_TIMESTEP); // Adjust time to be at least 1 second long
		float rotationAtEnd = spinnerAngleChange; // Ending angle of the simulated spin
		
		if (rotationAtEnd < 0.0f) {
			rotationAtEnd = ((rotationAtEnd % 360.0f) + 360.0f) % 360.0f;
		}
		else {
			rotationAtEnd %= 360.0f;
		}
		
		// Get a rotationChange for this final rotation, needed to land on the target angle.  If the extra change is
		// 180 degrees or less, add it.  But if it's greater, subtract the remainder to 360 degrees instead.
		float rotationChange;
		if (rotationAtEnd <= angle)
			rotationChange = angle - rotationAtEnd;
		else
			rotationChange = 360 - (rotationAtEnd - angle);
		
		if (rotationChange > 180.0f)
			rotationChange = spinnerAngleChange - (360.0f - rotationChange);
		else
			rotationChange = spinnerAngleChange + rotationChange;
		
		targetIndex = getFlavorIndex(angle);
		targetAngle = ((angle - editionInfo.spinnerOffset) % 360 + 360) % 360;
		targetAngleInt = angleInt;

		// Set new spin curve
		
		synchronized (spinnerAngleGraph) {
			spinnerAngleGraph.setStart(0, rotation, 0);
			spinnerAngleGraph.setEnd(newSpinDuration, rotationChange, 0);
			spinnerAngleGraph.setBezier(0, rotationChange, 0);
			spinDuration = newSpinDuration; // This is the total spin time
			spinTime = 0;
			spinning = true;
		}
		
		// Notify listeners
		for (SpinnerListener l : spinnerListeners)
			l.onSpinnerStarted(getFlavorIndex(angle), false);
	}

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice and needs two removals.
	 */
	public void addOnFlavorChangedListener(OnFlavorChangedListener listener) {
		if (listener != null)
			listeners.add(listener);
	}
	
	public void removeOnFlavorChangedListener(OnFlavorChangedListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}
	
	/**
	 * <p>
	 * Set the current flavor as exhausted, updating allFlavorsExhausted.
	 * </p>
	 * <p>
	 * The flavor can only be set as exhausted if the spinner isn't spinning (spinning needs to complete before
	 * the selected flavor is set as exhausted).
	 * </p>
	 */
	public void setCurrentFlavorExhausted() {
		// The guard means the flavor marked is the one the spinner stopped on, not one it passed
		// mid-spin.
		if (!spinning) {
			setFlavorInStock(flavorIndex, false);
			checkAllFlavorsExhausted();
		}
	}

	/**
	 * Set a flavor as exhausted.
	 * 
	 * @param flavorIndex The index of the flavor to set as exhausted
	 */
	public void setFlavorExhausted(int flavorIndex) {
		setFlavorInStock(flavorIndex, false);
	}
	
	/**
	 * With no flavors at all, this counts as exhausted.
	 */
	private void checkAllFlavorsExhausted() {
		allFlavorsExhausted = true;
		for (int k = 0; k < flavorCount; k++) {
			if (flavorInStock[k]) {
				allFlavorsExhausted = false;
				break;
			}
		}
	}
	
	private void onFlavorChanged() {
		for (OnFlavorChangedListener l : listeners)
			l.onFlavorChanged(flavorIndex, getFlavorId());
	}
	
	/**
	 * Unlike flavor listeners, spinner listeners are deduplicated.
	 */
	public void addSpinnerListener(SpinnerListener listener) {
		if (listener != null && !spinnerListeners.contains(listener))
			spinnerListeners.add(listener);
	}
	
	public void removeSpinnerListener(SpinnerListener listener) {
		if (listener != null && spinnerListeners.contains(listener))
			spinnerListeners.remove(listener);
	}
	
	/**
	 * @return True if the spinner is currently spinning, false otherwise.
	 */
	public boolean isSpinning() {
		return spinning;
	}
	
	private float wrapAngle(float angle) {
		float newAngle = angle % 360; // -360 to 360
		// Example: -30 becomes 330. The final % 360 turns a tiny negative that rounds up to 360.0f
		// into 0.
		if (newAngle < 0)
			newAngle = ((newAngle % 360) + 360) % 360;
		return newAngle;
	}
	
}
