/*
 * Creates a fresh BaseHttpConnector with fixed settings on each call; nothing is cached or shared.
 */
package com.raldetia.mcaliper.http;

public class HttpConnectorFactoryImpl implements HttpConnectorFactory {
    @Override
    public HttpConnector getRaldeTiaServerConnector() {
        return new BaseHttpConnector(
                30000,
                15000,
                "UTF-8");
    }
}
