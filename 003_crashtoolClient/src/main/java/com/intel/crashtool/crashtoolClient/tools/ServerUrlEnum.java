package com.intel.crashtool.crashtoolClient.tools;

/**
 * The crashtool servers and the base URL of their REST services.
 */
public enum ServerUrlEnum {
    dev("http://crashtool-dev.example:8080/crashtoolserver/rest"),
    inte("http://crashtool-inte.example:8080/crashtoolserver/rest");

    private final String url;

    /**
     * Each constant carries the base URL of one server, and getUrl() returns it unchanged.
     */
    private ServerUrlEnum(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
