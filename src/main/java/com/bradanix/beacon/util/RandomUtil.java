/*
 * Produces random strings drawn from 62 digits and letters, and random ints below a bound,
 * creating a fresh java.util.Random on every call.
 */
package com.bradanix.beacon.util;

import java.util.Random;

public class RandomUtil {
    // 获取随机字符串
    public static String getRandomString(int length) {
        StringBuffer buffer = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        int range = buffer.length();
        for (int i = 0; i < length; i ++) {
            sb.append(buffer.charAt(random.nextInt(range)));
        }
        return sb.toString();
    }

    public static int getRandomInt(int max) {
        Random random = new Random();
        // max must be positive or nextInt throws IllegalArgumentException; results run from 0 to
        // max - 1.
        return random.nextInt(max);
    }
}
