/*
 * Empty marker type; callers may pass null where it is accepted.
 */
package com.raldetia.mcaliper.http;

public interface HttpRequestProgressListener {
}
