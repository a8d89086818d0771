/*
 * A prepared request that is run either for its body as text or as a raw stream.
 */
package com.raldetia.mcaliper.http;

import com.raldetia.mcaliper.exception.RaldeTiaException;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection {
    String connect() throws RaldeTiaException, IOException;
    InputStream connectStream() throws RaldeTiaException, IOException;
}
