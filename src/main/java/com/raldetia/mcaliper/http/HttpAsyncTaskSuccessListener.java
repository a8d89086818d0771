package com.raldetia.mcaliper.http;

/**
 * The result arrives typed as T; raw users receive it as Object and cast it.
 */
public interface HttpAsyncTaskSuccessListener<T> {
    public void onSuccess(T object);
}
