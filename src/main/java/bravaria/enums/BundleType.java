/*
 * Names two keys, status and songs, returned by getName.
 */
package bravaria.enums;

public enum BundleType {
    STATUS("status"),
    SONGS("songs");

    private String name;

    BundleType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
