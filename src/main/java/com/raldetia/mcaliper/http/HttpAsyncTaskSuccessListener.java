package com.raldetia.mcaliper.http;

/**
 * The result arrives as Object, so the receiver must cast it.
 */
public interface HttpAsyncTaskSuccessListener {
    public void onSuccess(Object object);
}
