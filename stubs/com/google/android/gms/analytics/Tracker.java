/*
 * Stand-in for Google Analytics' Tracker: remembers the screen name and keeps each hit sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        copy.put("screenName", screenName);
        hits.add(copy);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
