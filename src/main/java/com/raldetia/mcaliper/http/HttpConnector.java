/*
 * Builds prepared HttpConnection objects from a method, URL, parameter maps, optional progress
 * listener and headers; the overloads differ in whether they take an auth token and a raw payload.
 */
package com.raldetia.mcaliper.http;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public interface HttpConnector {


    /**
     * Adds an auth token; the helper passes null headers when none are needed.
     */
    HttpConnection generateHttpConnection(HttpMethod method, URL url,
                                          Map<String, String> queryParameters, Map<String, String> bodyParameters,
                                          HttpRequestProgressListener progressListener,
                                          String xAuthToken64, Map<String, String> headers) throws ProtocolException;


    /**
     * Also takes a raw body string, used for JSON submissions with null body parameters.
     */
    HttpConnection generateHttpConnection(HttpMethod method, URL url,
                                          Map<String, String> queryParameters, Map<String, String> bodyParameters,
                                          HttpRequestProgressListener progressListener,
                                          String xAuthToken64, Map<String, String> headers, String payload) throws ProtocolException;


    /**
     * No token argument; used for public requests such as sign-in.
     */
    HttpConnection generateHttpConnection(HttpMethod method, URL url,
                                          Map<String, String> queryParameters, Map<String, String> bodyParameters,
                                          HttpRequestProgressListener progressListener,
                                          Map<String, String> headers) throws ProtocolException;
}
