// Stand-in for the Stormpath Android SDK, which no registry serves: the configuration given to
// Stormpath.init. It holds only the server's base URL.
package com.stormpath.sdk;

public class StormpathConfiguration {

    private final String baseUrl;

    private StormpathConfiguration(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The base URL without a trailing "/". */
    public String baseUrl() {
        return baseUrl;
    }

    public static class Builder {

        private String baseUrl;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public StormpathConfiguration build() {
            String url = baseUrl;
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return new StormpathConfiguration(url);
        }
    }
}
