package android.support.a.c;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class a
extends j
implements Map {
    d a;

    // Lazily creates the helper that backs the collection views
    private d b() {
        if (this.a == null) {
            this.a = new b(this);
        }
        return this.a;
    }

    @Override
    public Set entrySet() {
        return this.b().d();
    }

    @Override
    public Set keySet() {
        return this.b().e();
    }

    @Override
    public void putAll(Map map) {
        // Grows once to the combined size so the puts below don't resize repeatedly; duplicate
        // keys may leave some spare capacity.
        this.a(this.h + map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection values() {
        return this.b().f();
    }
}
