package valrarix._engine30;

import java.util.Random;

/**
 * One random generator shared by the engine.
 */
public final class GlobalRand
{
	/**
	 * A spawn area that particle systems can use instead of their box ranges.
	 */
	public interface Domain
	{
		/**
		 * Writes a random point of the domain into out.
		 */
		void generate(Vector3 out);
	}

	private static final Random random = new Random();

	/**
	 * Uniform in [min, max].
	 */
	public static float floatRange(float min, float max)
	{
		return min + random.nextFloat() * (max - min);
	}

	/**
	 * Uniform in [min, max), so intRange(0, array.length) is always a valid index.
	 */
	public static int intRange(int min, int max)
	{
		return min + random.nextInt(max - min);
	}
}
