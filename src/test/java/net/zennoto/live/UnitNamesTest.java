/*
 * Checks how LiveControl.anyUnitByName resolves console names against a RaceKit, including names
 * from other races and a name it does not know.
 */
package net.zennoto.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bwapi.Race;
import bwapi.UnitType;

import org.junit.jupiter.api.Test;

/** The console's unit names: own kit first, then every race's, then the UnitType scan. */
class UnitNamesTest {

    @Test
    void consoleNamesResolveToTheUnitMeant() {
        RaceKit zerg = RaceKit.forRace(Race.Zerg);
        RaceKit terran = RaceKit.forRace(Race.Terran);
        // "drone" asked of the Terran kit gives the SCV, so the asking race's own kit answers
        // before the Zerg Drone is considered.
        assertEquals(UnitType.Terran_SCV, LiveControl.anyUnitByName("drone", terran));
        // "goon" is no Zerg name, so the Dragoon is found among the other races' names.
        assertEquals(UnitType.Protoss_Dragoon, LiveControl.anyUnitByName("goon", zerg));
        assertEquals(UnitType.Zerg_Hydralisk_Den, LiveControl.anyUnitByName("hydraliskden", terran));
        // Names that no kit aliases still resolve to the UnitType they name.
        assertEquals(UnitType.Terran_Siege_Tank_Siege_Mode, LiveControl.anyUnitByName("siegemode", zerg));
        assertEquals(UnitType.Terran_Vulture_Spider_Mine, LiveControl.anyUnitByName("mine", zerg));
        // A name that matches nothing gives null, not an exception.
        assertNull(LiveControl.anyUnitByName("zorg", zerg));
    }
}
