/*
 * Stand-in for the comScore Analytics SDK (com.comscore:android-analytics), which no registry
 * here serves: the configuration that Analytics.getConfiguration() returns. It keeps the
 * publisher clients added to it.
 */
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    private final List<PublisherConfiguration> mClients = new ArrayList<>();

    public synchronized void addClient(PublisherConfiguration client) {
        mClients.add(client);
    }
}
