package valrarix._engine30;

/**
 * Frame timer. Each updateTime() sets sTimeDelta to the seconds since the previous call; the first
 * call gives 0.
 */
public class GlobalTime
{
	public float sTimeDelta = 0;

	private long lastTimeNS = -1;

	public void updateTime()
	{
		final long now = System.nanoTime();
		sTimeDelta = (lastTimeNS < 0) ? 0 : (now - lastTimeNS) * 1e-9f;
		lastTimeNS = now;
	}
}
