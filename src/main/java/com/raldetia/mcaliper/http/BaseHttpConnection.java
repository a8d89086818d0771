/*
 * Builds and runs a single HttpURLConnection request from timeouts, an encoding, a method, a URL,
 * optional query and form parameters, headers and a raw body. The constructor encodes the form
 * data and then calls prepareConnection, which opens the connection and sets the request
 * properties. connect and connectStream both go through getInputStream: it writes the request
 * payload, reads the status code, follows 301/302 by rebuilding the connection, returns the stream
 * for 200/201/204 and throws RaldeTiaException otherwise. Checked failures during setup are
 * rethrown unchecked through sneakyThrow.
 */
package com.raldetia.mcaliper.http;

import com.raldetia.mcaliper.exception.RaldeTiaException;
import com.raldetia.mcaliper.exception.ErrorCode;
import com.raldetia.mcaliper.util.Is;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BaseHttpConnection implements HttpConnection {

    /**
     * Only these codes return the response stream. Any code outside this set and the redirect set
     * becomes an RaldeTiaException.
     */
    private static final Set SUCCESS_HTTP_CODES = new HashSet() {{
        add(200);
        add(201);
        add(204);
    }};
    private static final Set REDIRECT_HTTP_CODES = new HashSet() {{
        add(301);
        add(302);
    }};
    private int timeoutMillisecondsWaitForResponse;
    private int timeoutMillisecondsEstablishConnection;
    private String encoding;
    private HttpMethod method;
    private URL url;
    private Map urlParameters;
    /**
     * URL-encoded form bytes, or null when there are no form parameters; prepareConnection and
     * getInputStream both read this to decide whether a payload is sent.
     */
    private byte[] formData;
    private WeakReference progressListenerReference;
    private HttpURLConnection connection;
    private Map headers;
    /**
     * Counts redirects followed by this instance across recursive getInputStream calls; it is
     * never reset.
     */
    private int currentRedirectsCount;
    private String body;

    public BaseHttpConnection(int timeoutMillisecondsWaitForResponse, int timeoutMillisecondsEstablishConnection, String encoding, HttpMethod method, URL url, Map urlParameters, Map formParameters, HttpRequestProgressListener progressListener, Map headers) throws ProtocolException {
        this(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, method, url, urlParameters, formParameters, progressListener, null, headers);
    }

    public BaseHttpConnection(int timeoutMillisecondsWaitForResponse, int timeoutMillisecondsEstablishConnection, String encoding, HttpMethod method, URL url, Map urlParameters, Map formParameters, HttpRequestProgressListener progressListener, String bearerToken, Map headers) throws ProtocolException {
        this(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, method, url, urlParameters, formParameters, progressListener, bearerToken, headers, null);
    }

    public BaseHttpConnection(int timeoutMillisecondsWaitForResponse, int timeoutMillisecondsEstablishConnection, String encoding, HttpMethod method, URL url, Map urlParameters, Map formParameters, HttpRequestProgressListener progressListener, String bearerToken, Map headers, String body) throws ProtocolException {
        this.timeoutMillisecondsWaitForResponse = timeoutMillisecondsWaitForResponse;
        this.timeoutMillisecondsEstablishConnection = timeoutMillisecondsEstablishConnection;
        this.encoding = encoding;
        this.method = method;
        this.url = url;
        this.urlParameters = urlParameters;
        this.progressListenerReference = new WeakReference(progressListener);
        this.headers = headers;

        // Must be computed before prepareConnection, which reads formData and body to set
        // Content-Type, Content-Length and doOutput.
        formData = Is.empty(formParameters) ? null : parametersToBytes(formParameters);
        this.body = body;

        prepareConnection();

        // Set after prepareConnection because the connection object only exists once that call
        // returns.
        if (!Is.empty(bearerToken))
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
    }

    @Override
    public String connect() throws com.raldetia.mcaliper.exception.RaldeTiaException, IOException {
        // The whole response is buffered as text; connectStream hands back the raw stream instead.
        return readInputStreamAsString(getInputStream());
    }

    @Override
    public InputStream connectStream() throws com.raldetia.mcaliper.exception.RaldeTiaException, IOException {
        return getInputStream();
    }

    @SuppressWarnings("unchecked")
    protected URL addParametersToUrl(URL url, Map parameters, String encoding) {
        URL newUlr = url;
        if (!Is.empty(parameters)) {
            try {
                String urlParametersString = "";
                for (Object key : parameters.keySet()) {
                    final String parameterName = (String) key;
                    final String parameterValue = (String) parameters.get(key);
                    urlParametersString += Is.empty(urlParametersString) ? "" : "&";
                    urlParametersString += parameterName + "=";
                    urlParametersString += Is.empty(parameterValue) ? "" : URLEncoder.encode(parameterValue, encoding);
                }
                if (!Is.empty(urlParametersString)) {

                    String newUrlString = url.toExternalForm() + "?" + urlParametersString;
                    newUlr = new URL(newUrlString);
                }
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return newUlr;
    }

    @SuppressWarnings("unchecked")
    protected byte[] parametersToBytes(Map parameters) {
        try {
            String data = "";
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) parameters.entrySet())) {
                if (isFirst)
                    isFirst = false;
                else
                    data += "&";
                data += URLEncoder.encode(entry.getKey(), encoding) + "=";
                data += Is.empty(entry.getValue()) ? "" : URLEncoder.encode(entry.getValue(), encoding);
            }
            return data.getBytes(encoding);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private InputStream getInputStream() throws com.raldetia.mcaliper.exception.RaldeTiaException, IOException {

        // Form data is only written for methods other than GET, and a raw body is written only
        // when there is no form data, so the two are never sent together.
        if (!Is.empty(formData)) {
            if (method != HttpMethod.GET) {
                final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(formData);
                wr.close();
            }
        } else if (!Is.empty(body)) {
            final OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(body);
            out.close();
        }

        final int responseCode = connection.getResponseCode();
        // On a redirect the connection is rebuilt for the Location URL and the payload is written
        // again by the recursive call. The count goes 1, 2, 3, 4 with recursion, and on the fifth
        // redirect null is returned instead of a stream.
        if (REDIRECT_HTTP_CODES.contains(responseCode)) {
            url = new URL(connection.getHeaderField("Location"));
            prepareConnection();
            currentRedirectsCount++;
            if (currentRedirectsCount < 5)
                return getInputStream();
            else
                return null;
        } else if (SUCCESS_HTTP_CODES.contains(responseCode)) {
            return connection.getInputStream();
        } else {
            // A 404 gets a fixed message, while every other code carries the server's error body
            // text, or "" when there is none.
            if (responseCode == 404) {
                String errorMessage = "{\"message\"=\"Http NOT FOUND (404)\",\"code\"=" + ErrorCode.Unknown.getCodeNumber() + "}";
                throw new com.raldetia.mcaliper.exception.RaldeTiaException(errorMessage, responseCode, url);
            }
            final InputStream errorStream = connection.getErrorStream();
            throw new com.raldetia.mcaliper.exception.RaldeTiaException(errorStream == null ? "" : readInputStreamAsString(errorStream), responseCode, url);
        }
    }

    private String readInputStreamAsString(InputStream in) throws IOException {

        // Decodes with the platform default charset and appends "\n" after every line, so a
        // response "a\r\nb" becomes "a\nb\n". The reader, and with it the stream, is closed even
        // when reading fails.
        connection.getContentLength();

        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        try {
            while ((line = rd.readLine()) != null) {
                responseBuilder.append(line);
                responseBuilder.append("\n");
            }
        } finally {
            rd.close();
        }
        String response = responseBuilder.toString();

        return response;
    }

    private void prepareConnection() throws ProtocolException {
        try {
            // Query parameters are re-applied to the current url every time, including for a
            // redirect target.
            URL internalUrl = addParametersToUrl(url, urlParameters, encoding);
            connection = (HttpURLConnection) internalUrl.openConnection();
            connection.setReadTimeout(timeoutMillisecondsWaitForResponse);
            connection.setConnectTimeout(timeoutMillisecondsEstablishConnection);
            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);

            // The form content type and length apply only to non-GET requests with form data; a
            // raw body just enables output, with no Content-Type set here.
            if (method != HttpMethod.GET && !Is.empty(formData)) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + formData.length);
                connection.setDoOutput(true);
            }
            if (!Is.empty(body)) connection.setDoOutput(true);

            // Custom headers are applied last, so they replace the Connection and Accept defaults
            // set above when the names match.
            if (headers != null) {
                for (Object headerName : headers.keySet()) {
                    connection.setRequestProperty((String) headerName, (String) headers.get(headerName));
                }
            }
        } catch (Throwable error) {
            // An IOException from openConnection escapes unchecked here, even though the
            // constructor declares only ProtocolException.
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
        // compiler sees the path end, and T is inferred as RuntimeException at those sites.
        throw (T) error;
    }
}
