/*
 * Stand-in for the comScore Analytics SDK (com.comscore:android-analytics), which no registry
 * here serves: a publisher's id and secret, made with its Builder.
 */
package com.comscore;

public class PublisherConfiguration {

    private final String mPublisherId;
    private final String mPublisherSecret;

    private PublisherConfiguration(Builder builder) {
        mPublisherId = builder.mPublisherId;
        mPublisherSecret = builder.mPublisherSecret;
    }

    public static class Builder {
        private String mPublisherId;
        private String mPublisherSecret;

        public Builder publisherId(String publisherId) {
            mPublisherId = publisherId;
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            mPublisherSecret = publisherSecret;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
