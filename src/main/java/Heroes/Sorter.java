/*
 * Sorts an int key array in place over an inclusive range with a recursive quicksort, swapping a
 * parallel values array in lockstep so each key keeps its paired value.
 */
package Heroes;

final class Sorter {

    /**
     * lo and hi are inclusive, and a two-element range is compared directly. E.g. for keys {3, 1,
     * 2}, pivot 1 moves to lo and j walks down to 0, so the pivot stays put; then the range {3, 2}
     * swaps, giving {1, 2, 3}.
     */
    static void sortPaired(int[] keys, int[] values, int lo, int hi) {
        if (lo >= hi) {
            return;
        }
        if (hi - lo == 1) {
            if (keys[lo] > keys[hi]) {
                int k = keys[lo];
                keys[lo] = keys[hi];
                keys[hi] = k;
                int v = values[lo];
                values[lo] = values[hi];
                values[hi] = v;
            }
            return;
        }
        int pivot = keys[(lo + hi) / 2];
        keys[(lo + hi) / 2] = keys[lo];
        keys[lo] = pivot;
        int pivotVal = values[(lo + hi) / 2];
        values[(lo + hi) / 2] = values[lo];
        values[lo] = pivotVal;
        int i = lo + 1;
        int j = hi;
        while (true) {
            if (i <= j && keys[i] <= pivot) {
                ++i;
                continue;
            }
            // Stops at lo at the latest, since keys[lo] holds the pivot and is not greater than
            // it.
            while (keys[j] > pivot) {
                --j;
            }
            if (i < j) {
                int tk = keys[i];
                keys[i] = keys[j];
                keys[j] = tk;
                int tv = values[i];
                values[i] = values[j];
                values[j] = tv;
            }
            if (i >= j) {
                keys[lo] = keys[j];
                keys[j] = pivot;
                values[lo] = values[j];
                values[j] = pivotVal;
                sortPaired(keys, values, lo, j - 1);
                sortPaired(keys, values, j + 1, hi);
                return;
            }
        }
    }
}
