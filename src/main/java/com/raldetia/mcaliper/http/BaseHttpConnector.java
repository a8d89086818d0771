/*
 * Factory that stores shared timeouts and an encoding and builds a new BaseHttpConnection for each
 * generateHttpConnection call. The three overloads differ only in whether they forward a bearer
 * token and a raw body; the shorter ones fill those with null through BaseHttpConnection's
 * constructor chain. The returned connection has been opened and configured, but no request is
 * sent until connect or connectStream runs. ProtocolException comes from BaseHttpConnection
 * setting the request method.
 */
package com.raldetia.mcaliper.http;

import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

public class BaseHttpConnector implements HttpConnector {

    private int timeoutMillisecondsWaitForResponse;
    private int timeoutMillisecondsEstablishConnection;
    private String encoding;

    public BaseHttpConnector(int timeoutMillisecondsWaitForResponse, int timeoutMillisecondsEstablishConnection, String encoding){
        // The field order differs from the parameter order, but each value goes to the field with
        // the matching name.
        this.timeoutMillisecondsEstablishConnection = timeoutMillisecondsEstablishConnection;
        this.timeoutMillisecondsWaitForResponse = timeoutMillisecondsWaitForResponse;
        this.encoding = encoding;
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map urlParameters, Map formParameters, HttpRequestProgressListener progressListener, Map headers) throws ProtocolException {
        return new BaseHttpConnection(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, method, url, urlParameters, formParameters,progressListener, headers);
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map urlParameters, Map formParameters, HttpRequestProgressListener progressListener, String bearerToken, Map headers) throws ProtocolException {
        return new BaseHttpConnection(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, method, url, urlParameters, formParameters,progressListener, bearerToken, headers);
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map urlParameters, Map formParameters, HttpRequestProgressListener progressListener, String bearerToken, Map header, String body) throws ProtocolException {
        return new BaseHttpConnection(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, method, url, urlParameters, formParameters,progressListener, bearerToken, header, body);
    }
}
