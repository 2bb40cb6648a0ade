package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SharingSelfTest {
    @Test
    void twoSitesExchangeThroughTheEngine() {
        assertEquals("", Engine.shareSelfTest());
    }
}
