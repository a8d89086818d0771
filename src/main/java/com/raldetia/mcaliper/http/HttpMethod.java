package com.raldetia.mcaliper.http;

/**
 * HTTP request methods; toString is the verb sent.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT
}
