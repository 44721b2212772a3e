// Stand-in for the Facebook Android SDK 3.x (sign-in service; the app used a modified copy): its requests go to the server at the system property facebook.baseURL.
package com.facebook;

/**
 * Where a session keeps its token between runs; the stand-in's sessions live in memory only.
 */
public abstract class TokenCachingStrategy {
}
