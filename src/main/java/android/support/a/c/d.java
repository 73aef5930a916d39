package android.support.a.c;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The entry, key and value views of an array map, built on index-based hooks.
 */
abstract class d {

    abstract int a();                       // size

    abstract Object a(int index, int slot);  // slot 0 = key, 1 = value

    abstract int a(Object key);             // index of key, negative when absent

    abstract int b(Object value);           // index of value, negative when absent

    abstract Object a(int index, Object value);

    abstract void a(int index);             // remove at index

    abstract void c();                      // clear

    // Iterates the entries by index; slot -1 yields map entries
    final class Walk implements Iterator {
        final int slot;
        int index;
        boolean canRemove;

        Walk(int slot) {
            this.slot = slot;
        }

        public boolean hasNext() {
            return index < d.this.a();
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            final int i = index++;
            canRemove = true;
            if (slot >= 0) {
                return d.this.a(i, slot);
            }
            return new AbstractMap.SimpleEntry(d.this.a(i, 0), d.this.a(i, 1)) {
                @Override
                public Object setValue(Object value) {
                    super.setValue(value);
                    return d.this.a(i, value);
                }
            };
        }

        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            canRemove = false;
            d.this.a(--index);
        }
    }

    public Set d() {
        return new AbstractSet() {
            public Iterator iterator() {
                return new Walk(-1);
            }

            public int size() {
                return d.this.a();
            }

            public void clear() {
                d.this.c();
            }
        };
    }

    public Set e() {
        return new AbstractSet() {
            public Iterator iterator() {
                return new Walk(0);
            }

            public int size() {
                return d.this.a();
            }

            public boolean contains(Object o) {
                return d.this.a(o) >= 0;
            }

            public boolean remove(Object o) {
                int index = d.this.a(o);
                if (index < 0) {
                    return false;
                }
                d.this.a(index);
                return true;
            }

            public void clear() {
                d.this.c();
            }
        };
    }

    public Collection f() {
        return new AbstractCollection() {
            public Iterator iterator() {
                return new Walk(1);
            }

            public int size() {
                return d.this.a();
            }

            public boolean contains(Object o) {
                return d.this.b(o) >= 0;
            }

            public void clear() {
                d.this.c();
            }
        };
    }
}
