/**
* Object List class is used to store objects in a list.
*/
public final class ObjectList {
	public Object[] items;
	private int size;
	public ObjectList() {
		this(4);
	}
	private ObjectList(int capacity) {
		this.items = new Object[capacity];
	}

	/**
	* Clears the list.
	*/
	public final void clear() {
		// Clearing replaces the array and goes back to the starting capacity of 4.
		this.items = new Object[4];
		this.size = 0;
	}

	/**
	* Returns the size of the list.
	*/
	public final int getSize() {
		return this.size;
	}

	/**
	* Adds an object to the list.
	*/
	public final Object add(Object obj) {
		// Null is never stored; the caller gets null back.
		if (null == obj) {
			return null;
		}
		// The list grows while one slot is still free, so the array always keeps a spare slot. It
		// grows by 4 at a time.
		if (this.size >= this.items.length - 1) {
			this.grow();
		}
		this.items[this.size] = obj;
		this.size++;
		return obj;
	}

	/**
	* Returns an object from the list.
	*/
	public final Object get(int index) {
		if (index < 0 || index >= this.size) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return this.items[index];
	}
	private final void grow() {
		int cap = 4 + this.items.length;
		Object[] temp = new Object[cap];
		System.arraycopy(this.items, 0, temp, 0, this.items.length);
		this.items = null;
		this.items = temp;
	}
}
