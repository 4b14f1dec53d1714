// Stand-in for the HMS Ads SDK's AdParam (the SDK is served by no registry here): the request
// parameters of an ad load, with only the members this project calls.
package com.huawei.hms.ads;

public class AdParam {
    private final int requestTimeout;

    private AdParam(Builder builder) {
        this.requestTimeout = builder.requestTimeout;
    }

    public static class Builder {
        private int requestTimeout;

        public Builder setRequestTimeout(int timeoutMillis) {
            this.requestTimeout = timeoutMillis;
            return this;
        }

        public AdParam build() {
            return new AdParam(this);
        }
    }
}
