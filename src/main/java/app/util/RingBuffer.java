/*
 * Fixed slots addressed by index modulo capacity: with capacity 5, index 7 reaches slot 2 and
 * overwrites what index 2 stored. A negative index gives a negative remainder and throws, and a
 * capacity of 0 makes every access throw ArithmeticException.
 */
package app.util;

public class RingBuffer {
	private final int capacity;
	private final Object[] slots;

	public RingBuffer(int capacity) {
		this.slots = new Object[capacity];
		this.capacity = capacity;
	}

	public Object get(int index) {
		return this.slots[index % this.capacity];
	}

	public void set(int index, Object obj) {
		this.slots[index % this.capacity] = obj;
	}
}
