package unnamed;

/**
 * A growable, ordered list of objects.
 */
public class ObjectList {
    private Object[] elements;
    private int count;
    private final int growth;

    public ObjectList() {
        this(10, 100);
    }

    /**
     * @param capacity the initial number of slots
     * @param growth how much the array grows when full, in percent of its size
     */
    public ObjectList(int capacity, int growth) {
        this.elements = new Object[capacity > 0 ? capacity : 1];
        this.growth = growth > 0 ? growth : 100;
    }

    public int size() {
        return count;
    }

    public Object get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + count);
        }
        return elements[index];
    }

    public void add(Object o) {
        if (count == elements.length) {
            Object[] bigger = new Object[count + Math.max(1, count * growth / 100)];
            System.arraycopy(elements, 0, bigger, 0, count);
            elements = bigger;
        }
        elements[count++] = o;
    }

    public int indexOf(Object o) {
        for (int i = 0; i < count; i++) {
            if (o == null ? elements[i] == null : o.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public Object remove(int index) {
        Object removed = get(index);
        System.arraycopy(elements, index + 1, elements, index, count - index - 1);
        elements[--count] = null;
        return removed;
    }

    public boolean remove(Object o) {
        int index = indexOf(o);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            elements[i] = null;
        }
        count = 0;
    }

    /**
     * Copies the elements into the given array, which must be at least size() long.
     */
    public Object[] toArray(Object[] target) {
        System.arraycopy(elements, 0, target, 0, count);
        return target;
    }
}
