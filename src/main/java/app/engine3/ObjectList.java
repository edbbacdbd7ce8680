/*
 * A growable array of objects that other code reads through elements and size directly, where only
 * the first size slots are in use. add appends and enlarges the backing array when it is full, and
 * clone copies the slots into a new list of the same capacity.
 */
package app.engine3;

// Object 实体列表
public final class ObjectList
{
	Object[] elements;

	int size;

	public ObjectList()
	{
		elements = new Object[16];
	}

	private ObjectList(int initSize)
	{
		elements = new Object[initSize];
	}

	private ObjectList(ObjectList objectlist)
	{
		this(objectlist.elements.length);
		for(int i = 0; i < objectlist.elements.length; i++)
			elements[i] = objectlist.elements[i];

		size = objectlist.size;
	}


	public final void add(Object obj)
	{
		if(size >= elements.length)
		{
			Object aobj[] = elements;
			// The array grows by about half plus one, e.g. 16 slots become 16 + 8 + 1 = 25.
			elements = new Object[aobj.length + (aobj.length >> 1) + 1];
			System.arraycopy(aobj, 0, elements, 0, aobj.length);
		}
		elements[size++] = obj;
	}

	@Override
	public final Object clone()
	{
		return new ObjectList(this);
	}
}
