/*
 * Gives a fresh random version 4 UUID in its 36-character text form on each call.
 */
package com.ad.utils;

import java.util.UUID;

public class UniIdGenerator {

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }
}
