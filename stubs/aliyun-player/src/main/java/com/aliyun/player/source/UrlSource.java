/*
 * Stand-in for the Aliyun player's UrlSource (see stubs/aliyun-player/pom.xml): the stream URL to play.
 */
package com.aliyun.player.source;

public class UrlSource {
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
