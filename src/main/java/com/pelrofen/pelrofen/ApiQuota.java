/*
 * Rate-limits actions per owner id by storing the last time each action was allowed under the key
 * "apiquota.<ownerId>.<key>". consumeWithKey compares the current time with that stored time and
 * writes the new time only when the interval has passed. clearAll asks PrefsCache to remove keys
 * with the "apiquota." prefix.
 */
package com.pelrofen.pelrofen;

public class ApiQuota
{
    private long ownerId;

    public ApiQuota(long ownerId)
    {
        this.ownerId = ownerId;
    }

    public static void clearAll()
    {
        PrefsCache.removeWithPrefix("apiquota.");
    }

    /**
     * Example: owner 42 and key "decks" give "apiquota.42.decks".
     */
    public static String buildKey(long ownerId, String key)
    {
        return new StringBuilder()
                .append("apiquota.")
                .append(ownerId)
                .append(".")
                .append(key)
                .toString();
    }

    public static long getLastTime(long ownerId, String key, String subkey)
    {
        return PelroFenApp.getLong(buildKey(ownerId, key), 0L);
    }

    public static void putLastTime(long ownerId, String key, String subkey, long lastTime)
    {
        PelroFenApp.putLong(buildKey(ownerId, key), lastTime);
    }

    public boolean consume(String key, long interval)
    {
        return consumeWithKey(key, null, interval);
    }

    // true (and the time is stored) when more than interval ms passed since the last stored time
    public synchronized boolean consumeWithKey(String key, String subkey, long interval)
    {
        // With no stored time the default is 0, so the first call passes. Because the method is
        // synchronized, two threads on one instance cannot both pass before either stores its
        // time.
        long lastTime = getLastTime(ownerId, key, null);

        // An interval of zero or less never passes. Example: last time 1000 and interval 500: a
        // call at 1600 stores 1600 and returns true, while a call at 1400 returns false.
        if (interval > 0 && System.currentTimeMillis() > lastTime + interval)
        {
            putLastTime(ownerId, key, subkey, System.currentTimeMillis());

            return true;
        }

        return false;
    }
}
