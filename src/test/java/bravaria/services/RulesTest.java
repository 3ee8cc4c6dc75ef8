/*
 * Checks three rules without the UI: the readable file-size format, the case-insensitive lookup of
 * control types by name, and how MusicService wraps a relative move past either end of its song
 * list. The service is constructed directly rather than started, so only its song list and
 * position are used.
 */
package bravaria.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bravaria.adapters.FileItemsResultsAdapter;
import bravaria.beans.FileItem;
import bravaria.enums.ControlType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void readableFileSizeUsesStepsOf1024() {
        // Zero and negative sizes both give a bare 0 with no unit.
        assertEquals("0", FileItemsResultsAdapter.readableFileSize(0));
        assertEquals("0", FileItemsResultsAdapter.readableFileSize(-5));
        // Below 1024 the unit is B, and the digits are grouped in the test's locale, so 1023 gives
        // 1,023.
        assertEquals("1,023 B", FileItemsResultsAdapter.readableFileSize(1023));
        // 1536 / 1024 = 1.5, so the unit is kB. 1024 × 1024 is exactly 1 MB, shown without
        // decimals.
        assertEquals("1.5 kB", FileItemsResultsAdapter.readableFileSize(1536));
        assertEquals("1 MB", FileItemsResultsAdapter.readableFileSize(1024 * 1024));
    }

    @Test
    public void controlTypeIsFoundByNameIgnoringCase() {
        assertEquals(ControlType.PAUSE, ControlType.getTypeByName("PAUSE"));
        assertEquals(ControlType.PREV, ControlType.getTypeByName("prev"));
        assertNull(ControlType.getTypeByName("rewind"));
        // Unknown names and null both give null instead of throwing.
        assertNull(ControlType.getTypeByName(null));
    }

    @Test
    public void calculatedPositionWrapsAtBothEnds() {
        MusicService service = new MusicService();
        for (int i = 0; i < 3; i++) {
            service.getSongs().add(new FileItem());
        }
        // With 3 songs at position 0, a step of -1 wraps to 2 and +1 gives 1.
        assertEquals(2, service.getCalculatedPosition(-1));
        assertEquals(1, service.getCalculatedPosition(1));
        // Set by reflection; at position 2, +1 wraps to 0 and -1 gives 1.
        ReflectionHelpers.setField(service, "position", 2);
        assertEquals(0, service.getCalculatedPosition(1));
        assertEquals(1, service.getCalculatedPosition(-1));
    }
}
