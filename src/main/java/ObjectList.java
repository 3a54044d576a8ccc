public final class ObjectList {
  private int capacity = 1;
  private Object[] elements;
  int count = 0;

  public ObjectList() {
    this.elements = new Object[this.capacity];
  }

  /**
   * Refuses a capacity below count so no element is dropped.
   */
  private synchronized void grow(int newCapacity) {
    if (newCapacity < this.count)
      return;

    if (this.count > 0) {
      Object[] old = this.elements;
      this.elements = new Object[newCapacity];
      System.arraycopy(old, 0, this.elements, 0, this.count);
    } else {
      this.elements = new Object[newCapacity];
    } 

    this.capacity = newCapacity;
  }
  
  /**
   * Capacity grows by one slot, so every add past capacity copies the whole array. Any exception
   * yields false with count unchanged.
   */
  public final synchronized boolean add(Object element) {
    try {
      if (this.count >= this.capacity)
        grow(this.capacity + 1); 

      this.elements[this.count] = element;
      this.count++;
      return true;
    } catch (Exception e) {
      return false;
    } 
  }

  /**
   * Out of range returns null, the same as a stored null.
   */
  public final synchronized Object get(int index) {
    if (index < 0 || index >= this.count)
      return null; 

    return this.elements[index];
  }

  /**
   * Index is clamped to [0, count]. arraycopy handles the overlapping shift of the tail one slot
   * right.
   */
  public final synchronized boolean insert(Object element, int index) {
    try {
      int position = index;

      if (this.count >= this.capacity)
        grow(this.capacity + 1); 

      if (position < 0)
        position = 0; 

      if (position > this.count)
        position = this.count; 

      int tailCount = this.count - position;
      System.arraycopy(this.elements, position, this.elements, position + 1, tailCount);
      this.elements[position] = element;
      this.count++;
      return true;
    } catch (Exception e) {
      return false;
    } 
  }

  private synchronized int indexOf(Object element) {
    for (int i = 0; i < this.count; i++) {
      // Matches by identity or equals, so a null argument finds the first null slot.
      if (this.elements[i] == element || this.elements[i] != null && this.elements[i].equals(element))
        return i; 
    } 

    return -1;
  }

  public final synchronized void removeAt(int index) {
    if (index < 0 || index >= this.count)
      return; 

    System.arraycopy(this.elements, index + 1, this.elements, index, this.count - index - 1);
    this.count--;
    // Clears the vacated last slot so the list keeps no stale reference.
    this.elements[this.count] = null;
  }

  public final synchronized void remove(Object element) {
    int index = indexOf(element);

    if (index != -1)
      removeAt(index); 
  }

  /**
   * Capacity is kept. Only references and count are reset.
   */
  public final synchronized void clear() {
    for (int i = 0; i < this.count; i++)
      this.elements[i] = null; 

    this.count = 0;
  }

  public final synchronized int size() {
    return this.count;
  }
}
