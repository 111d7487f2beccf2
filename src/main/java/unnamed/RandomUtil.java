/*
 * Random integer helpers. For a positive bound, nextBounded folds negative remainders into
 * 0..bound-1 (e.g. -3 % 5 + 5 = 2), while nextRaw keeps the sign.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil
{
	private static final Random rng = new Random();

	public static int nextBounded(int bound)
	{
		if (bound == 0)
			return 0;

		int value;

		if ((value = rng.nextInt() % bound) < 0)
			value += bound;

		return value;
	}

	public static int nextRaw(int maxValue)
	{
		if (maxValue == 0)
			return 0;

		return rng.nextInt() % maxValue;
	}
}
