/*
 * Static random helpers built on one shared java.util.Random, with random strings taken from
 * random UUIDs.
 */
package com.cyvitro.girlsecret.utils;

import android.os.SystemClock;

import java.util.Random;
import java.util.UUID;

public final class RandomUtil
{

    private RandomUtil()
    {
    }

    /**
     * Seeded once at class load from the milliseconds since boot. All numeric helpers draw from
     * this single generator, and java.util.Random can be shared across threads.
     */
    private static final Random sRandom = new Random(SystemClock.uptimeMillis());

    public static String randomString()
    {
        // randomUUID uses its own secure generator, so this result does not depend on sRandom's
        // seed.
        return UUID.randomUUID().toString();
    }

    public static long randomLong()
    {
        return sRandom.nextLong();
    }

    public static long randomPositiveLong()
    {
        return Math.abs(randomLong());
    }

    public static int randomInt()
    {
        return sRandom.nextInt();
    }

    public static int randomInt(int max)
    {
        // max must be positive, or nextInt throws IllegalArgumentException. The result lies from 0
        // to max - 1, so for example max 3 gives 0, 1 or 2.
        return sRandom.nextInt(max);
    }

    public static int randomPositiveInt()
    {
        return Math.abs(randomInt());
    }

    public static int randomPositiveInt(int max)
    {
        return Math.abs(randomInt(max));
    }

    public static boolean randomBoolean()
    {
        return sRandom.nextBoolean();
    }

    public static float randomFloat()
    {
        return sRandom.nextFloat();
    }

    public static double randomDouble()
    {
        return sRandom.nextDouble();
    }
}
