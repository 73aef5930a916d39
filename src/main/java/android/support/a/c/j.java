package android.support.a.c;

import java.util.Map;

/**
 * Array-backed map whose entries are kept sorted by key hash. Entry i has its hash in f[i], its
 * key in g[2i] and its value in g[2i+1]; h is the entry count.
 */
public class j {
    // Cache of recycled arrays for a capacity of 4
    static Object[] b;
    /**
     * The cache statics are guarded by the class lock of a, and each cache holds at most 10
     * arrays.
     */
    static int c_3;
    // Cache of recycled arrays for a capacity of 8
    static Object[] d;
    static int e;
    // Sorted key hashes
    int[] f = c.a;
    // Keys and values, interleaved
    Object[] g = c.c;
    int h = 0;

    // Puts the arrays back into the matching cache if there is room
    private static void a(int[] hashes, Object[] array, int size) {
        // A cached array stores the next cached array in slot 0 and its hash array in slot 1. Only
        // hash arrays of length 4 or 8 are kept, and any other size is dropped.
        if (hashes.length == 8) {
            synchronized (a.class) {
                if (e < 10) {
                    array[0] = d;
                    array[1] = hashes;
                    // Slots from 2 up to the last used value are cleared so cached arrays hold no
                    // old keys or values. With size 3, slots 5 down to 2 are cleared.
                    int index = (size << 1) - 1;
                    while (index >= 2) {
                        array[index] = null;
                        --index;
                    }
                    d = array;
                    ++e;
                }
                return;
            }
        }
        if (hashes.length == 4) {
            synchronized (a.class) {
                if (c_3 < 10) {
                    array[0] = b;
                    array[1] = hashes;
                    int index = (size << 1) - 1;
                    while (index >= 2) {
                        array[index] = null;
                        --index;
                    }
                    b = array;
                    ++c_3;
                }
                return;
            }
        }
    }

    // Allocates the arrays for the given capacity, reusing cached ones when possible
    private void e(int size) {
        // Taking from a cache unlinks the head and nulls slots 0 and 1, which held the link and
        // the hash array.
        if (size == 8) {
            synchronized (a.class) {
                if (d != null) {
                    Object[] array = d;
                    this.g = array;
                    d = (Object[])array[0];
                    this.f = (int[])array[1];
                    array[1] = null;
                    array[0] = null;
                    --e;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (a.class) {
                if (b != null) {
                    Object[] array = b;
                    this.g = array;
                    b = (Object[])array[0];
                    this.f = (int[])array[1];
                    array[1] = null;
                    array[0] = null;
                    --c_3;
                    return;
                }
            }
        }
        // Other sizes, or an empty cache, allocate new arrays with g twice the length of f.
        this.f = new int[size];
        this.g = new Object[size << 1];
    }

    // Index of the null key, or the bitwise complement of its insertion point
    int a() {
        // The null key is stored with hash 0, so it is searched for among the zero hashes.
        int size = this.h;
        if (size == 0) {
            return -1;
        }
        int index = c.a(this.f, size, 0);
        if (index >= 0) {
            if (this.g[index << 1] == null) {
                return index;
            }
            int end;
            for (end = index + 1; end < size && this.f[end] == 0; ++end) {
                if (this.g[end << 1] != null) continue;
                return end;
            }
            for (int i = index - 1; i >= 0 && this.f[i] == 0; --i) {
                if (this.g[i << 1] != null) continue;
                return i;
            }
            // Returning the complement of end puts a new key after the whole run of equal hashes.
            return end ^ -1;
        }
        return index;
    }

    /**
     * Returns an index of 0 or more if the key is found, and a negative value otherwise.
     */
    public int a(Object key) {
        return key == null ? this.a() : this.a(key, key.hashCode());
    }

    // Index of the key with the given hash, or the bitwise complement of its insertion point
    int a(Object key, int hash) {
        int size = this.h;
        if (size == 0) {
            return -1;
        }
        // Equal hashes sit next to each other, so a matching key may be anywhere in the run. The
        // run is scanned in both directions from the index found.
        int index = c.a(this.f, size, hash);
        if (index >= 0) {
            if (key.equals(this.g[index << 1])) {
                return index;
            }
            int end;
            for (end = index + 1; end < size && this.f[end] == hash; ++end) {
                if (!key.equals(this.g[end << 1])) continue;
                return end;
            }
            for (int i = index - 1; i >= 0 && this.f[i] == hash; --i) {
                if (!key.equals(this.g[i << 1])) continue;
                return i;
            }
            return end ^ -1;
        }
        return index;
    }

    /**
     * Replaces the value at entry index and returns the previous value.
     */
    public Object a(int index, Object value) {
        int valueIndex = (index << 1) + 1;
        Object old = this.g[valueIndex];
        this.g[valueIndex] = value;
        return old;
    }

    // Grows the arrays to hold at least the given number of entries
    public void a(int capacity) {
        // Only grows and never shrinks. The old contents must be copied before the old arrays are
        // recycled, because recycling clears their slots.
        if (this.f.length < capacity) {
            int[] oldHashes = this.f;
            Object[] oldArray = this.g;
            this.e(capacity);
            if (this.h > 0) {
                System.arraycopy(oldHashes, 0, this.f, 0, this.h);
                System.arraycopy(oldArray, 0, this.g, 0, this.h << 1);
            }
            j.a(oldHashes, oldArray, this.h);
        }
    }

    public void clear() {
        if (this.h != 0) {
            j.a(this.f, this.g, this.h);
            this.f = c.a;
            this.g = c.c;
            this.h = 0;
        }
    }

    public boolean containsKey(Object key) {
        return this.a(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return this.b(value) >= 0;
    }

    // Index of the first entry holding the given value, or -1
    int b(Object value) {
        // Values sit at odd slots, so slot i maps to entry i >> 1. A null value matches the first
        // null value found.
        int end = this.h * 2;
        Object[] array = this.g;
        if (value == null) {
            int i = 1;
            while (i < end) {
                if (array[i] == null) {
                    return i >> 1;
                }
                i += 2;
            }
        } else {
            int i = 1;
            while (i < end) {
                if (value.equals(array[i])) {
                    return i >> 1;
                }
                i += 2;
            }
        }
        return -1;
    }

    public Object b(int index) {
        return this.g[index << 1];
    }

    public Object c(int index) {
        return this.g[(index << 1) + 1];
    }

    // Removes the entry at the given index, shrinking the arrays when they are mostly empty
    public Object d(int index) {
        // Removing the last entry switches back to the shared empty arrays. The arrays shrink when
        // capacity is over 8 and less than a third is used. The new capacity is 1.5 times the old
        // count, or 8. For example, capacity 30 with 9 entries becomes capacity 13.
        int newSize = 8;
        Object old = this.g[(index << 1) + 1];
        if (this.h <= 1) {
            j.a(this.f, this.g, this.h);
            this.f = c.a;
            this.g = c.c;
            this.h = 0;
            return old;
        }
        if (this.f.length > 8 && this.h < this.f.length / 3) {
            if (this.h > 8) {
                newSize = this.h + (this.h >> 1);
            }
            int[] oldHashes = this.f;
            Object[] oldArray = this.g;
            this.e(newSize);
            --this.h;
            if (index > 0) {
                System.arraycopy(oldHashes, 0, this.f, 0, index);
                System.arraycopy(oldArray, 0, this.g, 0, index << 1);
            }
            if (index < this.h) {
                System.arraycopy(oldHashes, index + 1, this.f, index, this.h - index);
                System.arraycopy(oldArray, index + 1 << 1, this.g, index << 1, this.h - index << 1);
            }
            return old;
        }
        --this.h;
        if (index < this.h) {
            System.arraycopy(this.f, index + 1, this.f, index, this.h - index);
            System.arraycopy(this.g, index + 1 << 1, this.g, index << 1, this.h - index << 1);
        }
        // Clears the freed last slot so it keeps no reference.
        this.g[this.h << 1] = null;
        this.g[(this.h << 1) + 1] = null;
        return old;
    }

    @Override
    public boolean equals(Object object) {
        // Any Map with equal entries is equal. A null value also needs containsKey, to tell it
        // apart from a missing key. Exceptions thrown by the other map count as unequal.
        if (this != object) {
            if (object instanceof Map) {
                Map map = (Map)object;
                if (this.size() != map.size()) {
                    return false;
                }
                try {
                    for (int i = 0; i < this.h; ++i) {
                        Object k = this.b(i);
                        Object v = this.c(i);
                        Object v2 = map.get(k);
                        if (v == null) {
                            if (v2 != null || map.containsKey(k)) continue;
                            return false;
                        }
                        if (v.equals(v2)) continue;
                        return false;
                    }
                }
                catch (NullPointerException nullPointerException) {
                    return false;
                }
                catch (ClassCastException classCastException) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public Object get(Object key) {
        int index = this.a(key);
        if (index >= 0) {
            return this.g[(index << 1) + 1];
        }
        return null;
    }

    @Override
    public int hashCode() {
        int i;
        int[] hashes = this.f;
        Object[] array = this.g;
        int size = this.h;
        int valueIndex = 1;
        int result = 0;
        for (i = 0; i < size; ++i) {
            Object value = array[valueIndex];
            // Sums key hash XOR value hash, as Map.hashCode requires; f holds key.hashCode(), or 0
            // for null.
            result += (value == null ? 0 : value.hashCode()) ^ hashes[i];
            valueIndex += 2;
        }
        return result;
    }

    public boolean isEmpty() {
        return this.h <= 0;
    }

    public Object put(Object key, Object value) {
        int index;
        int newSize = 8;
        int hash = 0;
        if (key == null) {
            index = this.a();
        } else {
            hash = key.hashCode();
            index = this.a(key, hash);
        }
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object old = this.g[valueIndex];
            this.g[valueIndex] = value;
            return old;
        }
        int insertAt = index ^ -1;
        // Growth when full: fewer than 4 entries gives 4, 4 to 7 gives 8, and 8 or more gives 1.5
        // times the count. For example, 8 becomes 12.
        if (this.h >= this.f.length) {
            if (this.h >= newSize) {
                newSize = this.h + (this.h >> 1);
            } else if (this.h < 4) {
                newSize = 4;
            }
            int[] oldHashes = this.f;
            Object[] oldArray = this.g;
            this.e(newSize);
            if (this.f.length > 0) {
                // The old arrays are full here, so their whole length is live data.
                System.arraycopy(oldHashes, 0, this.f, 0, oldHashes.length);
                System.arraycopy(oldArray, 0, this.g, 0, oldArray.length);
            }
            j.a(oldHashes, oldArray, this.h);
        }
        if (insertAt < this.h) {
            // Shifts the tail one slot right to open a gap at insertAt.
            System.arraycopy(this.f, insertAt, this.f, insertAt + 1, this.h - insertAt);
            System.arraycopy(this.g, insertAt << 1, this.g, insertAt + 1 << 1, this.h - insertAt << 1);
        }
        this.f[insertAt] = hash;
        this.g[insertAt << 1] = key;
        this.g[(insertAt << 1) + 1] = value;
        ++this.h;
        return null;
    }

    public Object remove(Object key) {
        int index = this.a(key);
        if (index >= 0) {
            return this.d(index);
        }
        return null;
    }

    public int size() {
        return this.h;
    }

    @Override
    public String toString() {
        if (this.isEmpty()) {
            return "{}";
        }
        // Presizes the builder at about 28 characters per entry.
        StringBuilder stringBuilder = new StringBuilder(this.h * 28);
        stringBuilder.append('{');
        for (int i = 0; i < this.h; ++i) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            Object k = this.b(i);
            // Prints the map itself as a placeholder, so the map doesn't recurse into its own
            // toString.
            if (k != this) {
                stringBuilder.append(k);
            } else {
                stringBuilder.append("(this Map)");
            }
            stringBuilder.append('=');
            Object v = this.c(i);
            if (v != this) {
                stringBuilder.append(v);
                continue;
            }
            stringBuilder.append("(this Map)");
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
