/*
 * Identifies a server by its base and media URLs, with an optional display name.
 */
package com.raldetia.mcaliper.model;

import java.net.URL;

public class MCaliperServerInfo {
    private URL baseUrl;
    private URL mediaUrl;
    private String name;

    public MCaliperServerInfo(URL baseUrl, URL mediaUrl) {
        this.baseUrl = baseUrl;
        this.mediaUrl = mediaUrl;
    }

    public MCaliperServerInfo(URL baseUrl, URL mediaUrl, String name) {
        this(baseUrl, mediaUrl);
        this.name = name;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public URL getMediaUrl() {
        return mediaUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * Equality and the hash use only the two URLs, so entries that differ only in name are equal,
     * and both URLs must be non-null. java.net.URL equals and hashCode resolve host names, which
     * can block on a network lookup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MCaliperServerInfo that = (MCaliperServerInfo) o;

        if (!baseUrl.equals(that.baseUrl)) return false;
        return mediaUrl.equals(that.mediaUrl);
    }

    @Override
    public int hashCode() {
        int result = baseUrl.hashCode();
        result = 31 * result + mediaUrl.hashCode();
        return result;
    }
}
