package android.support.a.c;

/**
 * Collection views of an a, reading and writing its arrays through j's index methods.
 */
class b extends d {
    final a map;

    b(a map) {
        this.map = map;
    }

    int a() {
        return map.h;
    }

    Object a(int index, int slot) {
        return map.g[(index << 1) + slot];
    }

    int a(Object key) {
        return map.a(key);
    }

    int b(Object value) {
        return map.b(value);
    }

    Object a(int index, Object value) {
        return map.a(index, value);
    }

    void a(int index) {
        map.d(index);
    }

    void c() {
        map.clear();
    }
}
