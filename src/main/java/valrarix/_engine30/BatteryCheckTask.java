package valrarix._engine30;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * Stand-alone utility for collecting system battery data
 */
public class BatteryCheckTask implements Runnable {
	private final BatteryReceiver batteryReceiver = new BatteryReceiver();

	private final Context context;
	private final Handler handler;
	private BatteryCheckListener batteryCheckListener = null;
	private boolean checking = false;
	/** Controls whether the checks are run at all */
	private boolean enabled = true;
	private boolean simulationMode = false;

	public static final long BATTERY_CHECK_DEFAULT_INTERVAL_MS = 5000;
	private long batteryCheckIntervalMS = BATTERY_CHECK_DEFAULT_INTERVAL_MS;

	public static final long BATTERY_CHECK_INTERVAL_SIMULATION_MS = 500;
	/** For simulation mode only - rate of simulated charge per second */
	private static final float CHARGE_RATE = .05f;
	private boolean charging = false;
	private float lastChargePercentage = 1f;
	/** Time in MS of the last check for battery status (only when in simulation mode). */
	private long lastCheckMS = 0;

	/**
	 * Creates a battery check task without providing the handler that the check
	 * will be run on. Will post to a new handler on the main looper.
	 */
	public BatteryCheckTask(Context context) {
		this(context, null);
	}

	/**
	 * Creates a battery check task and provides the handler the task will be
	 * posted to.
	 */
	public BatteryCheckTask(Context context, Handler providedHandler) {
		this.context = context;

		if (providedHandler != null) {
			handler = providedHandler;
		} else {
			// With no handler given, checks run on the context's main looper.
			handler = new Handler(this.context.getMainLooper());
		}
	}

	/** Start getting ticks from the battery service */
	public void startChecking() {
		if (!checking) {
			// This first post runs a check at once. run() then reposts itself, so the loop
			// continues until stopChecking() removes the callback.
			handler.post(this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			filter.addAction(Intent.ACTION_BATTERY_OKAY);
			// Power and battery-level broadcasts trigger an immediate check between timed ones.
			context.registerReceiver(batteryReceiver, filter);

			checking = true;
		}
	}

	/**
	 * Stop all battery checks. Be sure to stop all checks or you will cause a
	 * context leak
	 */
	public void stopChecking() {
		if (checking) {
			context.unregisterReceiver(batteryReceiver);
			// Removing the callback breaks the self-reposting chain started in startChecking().
			handler.removeCallbacks(this);

			checking = false;
		}
	}

	/** Set a callback delegate to get ticks from the battery state monitor */
	public synchronized void setBatteryCheckListener(BatteryCheckListener batteryCheckListener) {
		this.batteryCheckListener = batteryCheckListener;
	}

	/** Toggles whether the tasks can fire */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Controls how often the battery is forced to check when creating battery
	 * ticks. Defaults to BATTERY_CHECK_DEFAULT_INTERVAL_MS (5 seconds). If set
	 * to 0, will use BATTERY_CHECK_DEFAULT_INTERVAL_MS.
	 */
	public synchronized void setBatteryCheckIntervalMS(long checkIntervalMS) {
		// Only 0 maps to the default; any other value, including a negative one, is used as given.
		if (checkIntervalMS != 0) {
			batteryCheckIntervalMS = checkIntervalMS;
		} else {
			batteryCheckIntervalMS = BATTERY_CHECK_DEFAULT_INTERVAL_MS;
		}
	}

	/** Toggle whether the battery events are all simulations or real events */
	public synchronized void setSimulationMode(boolean mode) {
		simulationMode = mode;
	}

	/** Forces the battery check to run right now */
	public synchronized void forceUpdate() {
		int status = 0;
		int level = 0;
		int scale = 0;
		float chargePercent = 0;

		if (!simulationMode) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
			// battery intent without keeping a registration.
			Intent batteryStatus = context.registerReceiver(null, ifilter);

			status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// A missing level or a scale of 0 leaves the charge at 0. For example, level 45 with
			// scale 100 gives 0.45.
			if (level > -1 && scale > 0) {
				chargePercent = level / (float) scale;
			}

			if (batteryCheckListener != null) {
				// A full battery is reported as charging.
				batteryCheckListener.onBatteryChanged(chargePercent, status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL);
			}
		} else {
			// Determine how long it has been since the last check
			final long currentTimeMS = System.currentTimeMillis();
			// On the first simulated check the elapsed time is 0, so the charge does not change.
			if (lastCheckMS == 0) lastCheckMS = currentTimeMS;

			final long lastCheckTimeMS = currentTimeMS - lastCheckMS;
			final float lastCheckTimeS = lastCheckTimeMS / 1000f;

			// Determine how much charge to add
			if (charging) {
				// At the 500 ms simulation interval, each tick moves the charge by 0.5 s × 0.05 =
				// 0.025. A full swing from 1 to 0 takes 20 seconds.
				lastChargePercentage += lastCheckTimeS * CHARGE_RATE;

				if (lastChargePercentage >= 1) {
					lastChargePercentage = 1;
					charging = false;
				}
			} else {
				lastChargePercentage -= lastCheckTimeS * CHARGE_RATE;

				if (lastChargePercentage <= 0) {
					lastChargePercentage = 0;
					charging = true;
				}
			}

			if (batteryCheckListener != null) {
				// At exactly 1 the state reports charging even though draining has begun, until
				// the next tick drops below 1.
				batteryCheckListener.onBatteryChanged(lastChargePercentage, (charging || lastChargePercentage == 1));
			}

			// Save the last check time for the next round
			lastCheckMS = currentTimeMS;
		}
	}

	@Override
	/** Run task method from Runnable - doesn't check anything if disabled */
	public synchronized void run() {
		// When disabled, the task still reposts itself, so enabling it again resumes checks
		// without a restart.
		if (enabled) forceUpdate();

		handler.postDelayed(this, simulationMode ? BATTERY_CHECK_INTERVAL_SIMULATION_MS : batteryCheckIntervalMS);
	}

	/** Interface for receiving ticks from the battery monitor */
	public interface BatteryCheckListener {
		public void onBatteryChanged(float chargePercentage, boolean charging);
	}

	/** Receiver class for battery events */
	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pause existing checks
			handler.removeCallbacks(BatteryCheckTask.this);

			// Start task checker immediately as step one of event processing
			handler.post(BatteryCheckTask.this);
		}
	}
}
