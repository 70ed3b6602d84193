/*
 * Holds a stream's type string behind a plain getter and setter.
 */
package com.zenvizo.xtreamproiptv.models;

/** A stream of the account; streamType is "live" for live channels. */
public class StreamDataModel {

    private String streamType;

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }
}
