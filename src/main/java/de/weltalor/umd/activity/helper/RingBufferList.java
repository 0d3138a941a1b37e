package de.weltalor.umd.activity.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides a ring buffer on the basis of Java's array list.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RingBufferList extends ArrayList {

	private int writeIndex = 0;
	private final int capacity;
	private Lock lock = new ReentrantLock();

	public RingBufferList(int capacity) {
		super(capacity);
		this.capacity = capacity;
	}
	
	public int getWriteIndex() {
		return writeIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(Object e) {
	    boolean success = true;
	    this.lock.lock();
	    try {
            if (e != null) {
                // Example with capacity 3: after a, b, c, d the backing list holds [d, b, c] and
                // writeIndex is 1, which is the slot of the oldest element.
                if (super.size() >= this.capacity) {
                    super.set(writeIndex, e);
                    writeIndex = (++writeIndex % this.capacity);
                } else {
                    super.add(e);
                }
            } else {
                success = false;
            }
        } finally {
	        this.lock.unlock();
        }
		return success;
	}

	/**
	 * <i>Not supported</i>.
	 * 
	 * @throws UnsupportedOperationException in any case.
	 */
	@Override
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	/**
	 * <i>Not supported</i>.
	 * 
	 * @throws UnsupportedOperationException in any case.
	 */
	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}

	/**
	 * <i>Not supported</i>.
	 * 
	 * @throws UnsupportedOperationException in any case.
	 */
	@Override
	public void add(int index, Object element) {
		throw new UnsupportedOperationException();
	}

	/**
	 * <i>Not supported</i>.
	 * 
	 * @throws UnsupportedOperationException in any case.
	 */
	@Override
	public boolean addAll(int index, Collection c) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Copies the elements into the given array, starting at the current write
	 * index.
	 */
	@Override
	public Object[] toArray(Object[] a) {
        // When the list is full, reading starts at writeIndex so the elements come out oldest
        // first, for example b, c, d. Before it is full writeIndex is 0, so insertion order is
        // kept. An array that is null or too short is returned unchanged.
        this.lock.lock();
        try {
            if (a != null && a.length >= this.size()) {
                final int writeIndex = this.getWriteIndex();
                int index = writeIndex;
                for (int i = 0; i < this.size(); i++) {
                    int modIndex = index % this.capacity;
                    a[i] = this.get(modIndex);
                    index = modIndex + 1;
                }
            }
        } finally {
            this.lock.unlock();
        }
        return a;
	}
}
