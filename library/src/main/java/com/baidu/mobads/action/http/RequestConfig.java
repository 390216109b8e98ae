/*
 * Holds one request. Builder collects a url and a body, and build copies both references into a
 * new config, so later builder calls don't change a config already built. The body array itself is
 * not copied.
 */
package com.baidu.mobads.action.http;

/**
 * One POST: where it goes and the bytes it carries.
 */
public class RequestConfig {
    private final String url;
    private final byte[] body;

    private RequestConfig(Builder builder) {
        this.url = builder.url;
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public static class Builder {
        private String url;
        private byte[] body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * Neither field is checked here. A null body makes the write in HttpClient.execute throw,
         * which it catches and returns null.
         */
        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
