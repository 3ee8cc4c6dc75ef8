/*
 * A serializable bean for one track from the search results: ids, title, artist, album and a
 * licence link. Only the id, title, artist name and licence have getters. The album, album id and
 * artist id can be set but cannot be read back through this class.
 */
package bravaria.beans;

import java.io.Serializable;

/**
 * A track found by a search, as the catalogue describes it.
 */
public class MusicItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String artistName;
    private String album;
    private String albumId;
    private String artistId;
    /**
     * Read through getLicenceUrl; in the search test the download confirmation message ends with
     * such a link.
     */
    private String licenceUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getLicenceUrl() {
        return licenceUrl;
    }

    public void setLicenceUrl(String licenceUrl) {
        this.licenceUrl = licenceUrl;
    }
}
