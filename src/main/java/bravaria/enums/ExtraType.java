/*
 * Intent extra keys shared by the activity and the music service. Both sides use getName, so a key
 * written by one side is found by the other.
 */
package bravaria.enums;

public enum ExtraType {
    SONGS("songs"),
    INDEX("index"),
    CONTROL_TYPE("control_type"),
    SONG_PROGRESS("song_progress"),
    SONG_DURATION("song_duration"),
    SONG_POSITION("song_position"),
    SERVICE_MESSAGE("service_message");

    private String name;

    ExtraType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
