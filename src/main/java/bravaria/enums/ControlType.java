/*
 * Names the playback commands as lowercase strings and maps such a string back to its constant.
 */
package bravaria.enums;

public enum ControlType {
    PLAY("play"),
    STOP("stop"),
    PAUSE("pause"),
    NEXT("next"),
    PREV("prev");

    private String name;

    ControlType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Compares ignoring case, so "Play" finds PLAY. An unknown name, or null, returns null.
     */
    public static ControlType getTypeByName(String name) {
        for (ControlType type : values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }

        return null;
    }
}
