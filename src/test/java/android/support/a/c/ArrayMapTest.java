package android.support.a.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.junit.Test;

public class ArrayMapTest {

    // Pending-task map use as in DelayedTaskRunner: put a runnable's wrapper, take it back on cancel.
    @Test
    public void putGetRemoveMatchHashMap() {
        a map = new a();
        Map<Object, Object> expected = new HashMap<>();
        Random random = new Random(7);
        for (int i = 0; i < 5000; i++) {
            Integer key = random.nextInt(60);
            if (random.nextBoolean()) {
                assertEquals(expected.put(key, "v" + i), map.put(key, "v" + i));
            } else {
                assertEquals(expected.remove(key), map.remove(key));
            }
            assertEquals(expected.size(), map.size());
        }
        for (Object key : expected.keySet()) {
            assertEquals(expected.get(key), map.get(key));
        }
        assertEquals(expected.keySet(), map.keySet());
        assertEquals(expected.entrySet(), map.entrySet());
        assertTrue(map.values().containsAll(expected.values()));
        map.put(null, "n");
        assertEquals("n", map.remove(null));
        assertNull(map.get(null));
    }
}
