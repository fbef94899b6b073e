/*
 * Holds action entries read from a stream as a short count followed by that many name pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ActionGroup
{
	public ActionEntry[] entries = null;

	public ActionGroup()
	{
	}

	public ActionGroup(DataInputStream file, ObjectReader reader)
			throws IOException
	{
		short size = file.readShort();

		// A zero or negative count leaves entries null, and getEntries then returns an empty
		// array.
		if (size > 0)
		{
			this.entries = new ActionEntry[size];

			for (short i = 0; i < this.entries.length; i++)
			{
				this.entries[i] = ObjectReader.readNamePair(file);
			}
		}
	}

	public final ActionEntry[] getEntries()
	{
		if (this.entries == null)
			return new ActionEntry[] {};

		return this.entries;
	}
}
