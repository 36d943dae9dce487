/*
 * Stand-in for the PersistentCookieJar library's in-memory cookie cache; Http only creates it.
 */
package com.franmontiel.persistentcookiejar.cache;

public class SetCookieCache {
}
