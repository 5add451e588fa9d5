/*
 * Hash key whose equality and hash depend only on the mutable value; the constructor argument is
 * ignored.
 */
package unnamed;

public final class IntKey
{
	public int value = 0;

	public IntKey(int type)
	{
	}

	public final boolean equals(Object obj)
	{
		if (obj instanceof IntKey) {
			IntKey key = (IntKey)obj;
			if (key.value == value) return true;
		}
		return false;
	}

	public final int hashCode()
	{
		return value;
	}
}
