/*
 * Base for a thread that calls scheduledRun at a fixed frequency, passing the nanoseconds since
 * the previous call. run() sleeps for what is left of the interval after each call and, while
 * paused, blocks on scheduleLock until pause(false) or finish() wakes it. finish() sets the flag,
 * unpauses and joins.
 */
package valrarix._engine30;

public abstract class ScheduledThread extends Thread {
	private final Object scheduleLock = new Object();
	private volatile boolean finished = false;
	private volatile boolean paused = false;
	private long scheduleIntervalNS;
	private double scheduleIntervalS;
	
	public ScheduledThread(String name, double scheduleFrequency) {
		super(name);
		setScheduleFrequency(scheduleFrequency);
	}
	
	public void pause(boolean pause) {
		if(pause == paused) return;
		
		paused = pause;
		
		if(!pause) {
			resumeSchedule();
		}
	}
	
	/**
	 * For example, 50 Hz gives 0.02 s and 20,000,000 ns.
	 */
	public void setScheduleFrequency(double scheduleFrequencyHZ) {
		scheduleIntervalS = 1.0 / scheduleFrequencyHZ;
		scheduleIntervalNS = (long)(scheduleIntervalS * 1e9);
	}
	
	public double getScheduleFrequency() {
		return 1.0 / scheduleIntervalS;
	}
	
	@Override
	public final void run() {
		// Both flags are reset here, so a pause or finish set before the thread starts is
		// discarded.
		finished = paused = false;
		
		long lastUpdateTime = System.nanoTime();
		
		while(!finished){
			while(paused) {
				suspendSchedule();
			}
			
			long now = System.nanoTime();
			scheduledRun(now - lastUpdateTime);
			
			// Only the time spent in scheduledRun is subtracted, truncated to whole milliseconds.
			final long sleepMS = (scheduleIntervalNS - (System.nanoTime() - now)) / 1000000;
			
			if(sleepMS > 0 && !finished) {
				try{
					sleep(sleepMS);
				}
				catch(InterruptedException e) {
					
				}
			}
			
			// deltaNS is therefore the start-to-start time of consecutive calls, including sleep
			// and pauses.
			lastUpdateTime = now;
		}
	}
	
	public synchronized void finish() {
		finished = true;
		pause(false);
		try { join(); }
		catch(InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	protected abstract void scheduledRun(long deltaNS);

	private final void suspendSchedule() {
		try {
			synchronized(scheduleLock) {
				// Rechecked under the lock so a resume that came first is not missed; the caller's
				// loop waits again if still paused.
				if(paused) scheduleLock.wait();
			}
		}
		catch(InterruptedException e) {
			
		}
	}
	
	private final void resumeSchedule() {
		synchronized(scheduleLock) {
			scheduleLock.notifyAll();
		}
	}
}
