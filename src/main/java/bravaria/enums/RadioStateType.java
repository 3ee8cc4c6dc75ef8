/*
 * Playback states, each mapped to a string resource id; getResourceId returns that id so the text
 * can be looked up through a Context.
 */
package bravaria.enums;

import bravaria.R;

public enum RadioStateType {
    PREPARING(R.string.radio_state_preparing),
    PLAYING(R.string.radio_state_playing),
    STOPPED(R.string.radio_state_stopped),
    ERROR(R.string.radio_state_error);

    private int resourceId;

    RadioStateType(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
