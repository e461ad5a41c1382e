/*
 * Holds one cast's media, filled through setters and read through getters. Album, artist and
 * objectClass have getters only, so they keep their default null.
 */
package ixvatra.plugin.dlna.yr.bean;

/**
 * The media of one cast, as sent to the front end. Album, artist and object class are never set
 * by the parser, so they go out as null.
 */
public class MediaModel {
    private int type;               // player model: 7 video, 11 photo, 15 music
    private String url;
    private String albumUri;
    private String title;
    private String ua;              // the sender's user agent
    private String album;
    private String artist;
    private String objectClass;

    public int getType() {
        return type;
    }

    /**
     * No check is made here that the value is one of the player models listed above.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlbumUri() {
        return albumUri;
    }

    public void setAlbumUri(String albumUri) {
        this.albumUri = albumUri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getObjectClass() {
        return objectClass;
    }

    @Override
    public String toString() {
        // Each string is wrapped in single quotes, so a null field prints as 'null' and an empty
        // one as ''.
        return "MediaModel{type=" + type
                + ", url='" + url + '\''
                + ", albumUri='" + albumUri + '\''
                + ", title='" + title + '\''
                + ", ua='" + ua + '\''
                + ", album='" + album + '\''
                + ", artist='" + artist + '\''
                + ", objectClass='" + objectClass + '\''
                + '}';
    }
}
