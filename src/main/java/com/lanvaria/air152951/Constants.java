/*
 * Intent action names passed between screens and the playback service, each made of the package
 * name and a suffix. For example, ChannelActivity sets NOTIFY_PLAY as the action of the intent it
 * sends to MyService1KGD after a row is tapped.
 */
package com.lanvaria.air152951;

public class Constants {
    /**
     * A receiver must compare actions against these exact strings, so changing a value breaks the
     * link between its sender and receiver.
     */
    public final static String NOTIFY_PLAY = "com.lanvaria.air152951.play";
    public final static String NOTIFY_PAUSE = "com.lanvaria.air152951.pause";
    public final static String NOTIFY_NEXT = "com.lanvaria.air152951.next";
    public final static String NOTIFY_DELETE = "com.lanvaria.air152951.delete";
    public final static String NOTIFY_PREVIOUS = "com.lanvaria.air152951.previous";
    public final static String NOTIFY_LOADING = "com.lanvaria.air152951.loading";
    public final static String NOTIFY_STOP_LOADING = "com.lanvaria.air152951.stop.loading";
    public final static String NOTIFY_ANIM_START = "com.lanvaria.air152951.anim.start";
    public final static String NOTIFY_INTERNET_ERROR = "com.lanvaria.air152951.internet.error";
    public final static String NOTIFY_STREAM_ERROR = "com.lanvaria.air152951.stream.error";
    public final static String NOTIFY_CLOSE_ERROR = "com.lanvaria.air152951.close.error";
}
