package com.raldetia.mcaliper.http;

/**
 * Source of the connector used for RaldeTia server requests.
 */
public interface HttpConnectorFactory {
    HttpConnector getRaldeTiaServerConnector();
}
