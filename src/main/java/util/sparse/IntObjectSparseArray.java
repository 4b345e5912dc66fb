/*
 * Maps int keys to objects using two parallel arrays sorted by key and searched by binary search
 * in ContainerHelpers. delete only marks a slot with DELETED. The slot is squeezed out later, by
 * compact, when an index-based read (size, keyAt, valueAt, toString) or a put that needs room
 * runs. put inserts by shifting the tail right, so keys stay ascending. A negative search result
 * is the complement of the insertion point, which put relies on through ~i.
 */
package util.sparse;

public class IntObjectSparseArray<E> implements Cloneable {
    // Marker for removed slots; they are squeezed out lazily by compact().
    private static final Object DELETED = new Object();
    /**
     * True while at least one DELETED marker may lie within the first size slots.
     */
    private boolean needsCompaction = false;
    /**
     * Ascending keys in slots 0 to size-1; any slots past size hold stale values and are never
     * read.
     */
    private int[] keys;
    /**
     * Counts slots in use, including those marked DELETED, until compact runs.
     */
    private int size;
    private Object[] values;

    public IntObjectSparseArray() {
        this(10);
    }

    public IntObjectSparseArray(int initialCapacity) {
        // A zero capacity shares the EMPTY arrays; the first put then grows them.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_INTS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            // The requested capacity goes through ContainerHelpers.b before both arrays are
            // allocated with the result.
            initialCapacity = ContainerHelpers.b(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
        this.size = 0;
    }

    /**
     * A two-index pass moves each live entry down to nextPos, keeping key order, and nulls the
     * vacated value slot. For example, keys [1,3,5] with values [a,DELETED,c] become keys [1,5]
     * with values [a,c] and size 2.
     */
    private void compact() {
        int n = this.size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int nextPos = 0;
        for (int i = 0; i < n; i++) {
            Object value = values[i];
            if (value != DELETED) {
                if (i != nextPos) {
                    keys[nextPos] = keys[i];
                    values[nextPos] = value;
                    values[i] = null;
                }
                nextPos++;
            }
        }
        this.needsCompaction = false;
        this.size = nextPos;
    }

    /**
     * Nulls the values but keeps both arrays and their capacity; the keys are left as stale ints
     * past the new size of zero.
     */
    public void clear() {
        for (int i = 0; i < this.size; i++) {
            this.values[i] = null;
        }
        this.size = 0;
        this.needsCompaction = false;
    }

    /**
     * Absent or already deleted keys are no-ops. The key stays in keys so that binary search still
     * works, and a later put of the same key reuses the slot.
     */
    public void delete(int key) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0 && this.values[i] != DELETED) {
            this.values[i] = DELETED;
            this.needsCompaction = true;
        }
    }

    /**
     * Compacts first, so the count excludes deleted entries.
     */
    public int size() {
        if (this.needsCompaction) {
            compact();
        }
        return this.size;
    }

    public E get(int key) {
        return getOrDefault(key, null);
    }

    /**
     * A found slot, even one marked DELETED, is overwritten in place, which revives a deleted key.
     */
    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
        } else {
            i = ~i;
            // Reuses a deleted slot at the insertion point without shifting. Order holds because
            // the new key lies between its neighbours: with keys [1,3,5] and 3 deleted, put(2)
            // finds insertion point 1, so the arrays become [1,2,5].
            if (i < this.size && this.values[i] == DELETED) {
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }
            // Compacting only when full may free room and avoid growth. The insertion point is
            // searched again because the entries have moved.
            if (this.needsCompaction && this.size >= this.keys.length) {
                compact();
                i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
            }
            if (this.size >= this.keys.length) {
                int n = ContainerHelpers.b(this.size + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                this.keys = nkeys;
                this.values = nvalues;
            }
            // Shifts the tail right by one to open slot i; nothing moves when i equals size, as in
            // an append.
            if (this.size - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
            }
            this.keys[i] = key;
            this.values[i] = value;
            this.size++;
        }
    }

    /**
     * index is a position in key order after compaction, from 0 to size()-1.
     */
    public int keyAt(int index) {
        if (this.needsCompaction) {
            compact();
        }
        return this.keys[index];
    }

    /**
     * The two arrays are copied, but the value objects are shared with the original, and the
     * pending-compaction state is copied as is.
     */
    @Override
    public IntObjectSparseArray<E> clone() {
        try {
            IntObjectSparseArray<E> clone = (IntObjectSparseArray) super.clone();
            clone.keys = (int[]) this.keys.clone();
            clone.values = (Object[]) this.values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void remove(int key) {
        delete(key);
    }

    public E valueAt(int index) {
        if (this.needsCompaction) {
            compact();
        }
        return (E) this.values[index];
    }

    /**
     * Needs no compaction, because DELETED slots stay searchable and are treated here as absent.
     */
    public E getOrDefault(int key, E defaultValue) {
        int index = ContainerHelpers.binarySearch(this.keys, this.size, key);
        if (index < 0 || this.values[index] == DELETED) {
            return defaultValue;
        }
        return (E) this.values[index];
    }

    /**
     * The size() call compacts first, so this.size counts only live entries; keys 1 and 5 print as
     * {1=a, 5=c}. The StringBuilder reserves 28 characters per entry.
     */
    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keyAt(i));
            buffer.append('=');
            Object value = valueAt(i);
            // Prints a placeholder when a value is this array itself, which avoids endless
            // recursion.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
