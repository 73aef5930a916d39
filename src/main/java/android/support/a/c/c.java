package android.support.a.c;

/**
 * Shared empty arrays and the binary search of the array map.
 */
class c {
    static final int[] a = new int[0];
    static final Object[] c = new Object[0];

    // Index of value among the first size sorted entries, or the bitwise complement of its insertion point
    static int a(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
