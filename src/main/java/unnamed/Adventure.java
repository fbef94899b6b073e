/*
 * Holds an adventure's start bounds and the text ids of its prolog, epilog and extra texts, read
 * from a stream that must end with a check string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Adventure
{
	public Rect start = new Rect(-1, -1, -1, -1);
	public short prologId;
	public short epilogId;
	public short[] textIds;

	/**
	 * Registers default prolog and epilog strings in the text table and keeps the ids it returns.
	 */
	public Adventure()
	{
		this.prologId = TextTable.addString("Prolog");
		this.epilogId = TextTable.addString("Epilog");
		this.textIds = new short[]{};
	}

	public Adventure(DataInputStream file, ObjectReader reader)
			throws IOException
	{
		this.start = ObjectReader.readBounds(file);

		this.prologId = file.readShort();
		this.epilogId = file.readShort();

		// The count is a signed byte, so at most 127 texts, and a negative count fails when the
		// array is allocated.
		byte texts = file.readByte();

		this.textIds = new short[texts];

		for (byte i = 0; i < texts; i++)
		{
			this.textIds[i] = file.readShort();
		}

		String checkString;
		checkString = file.readUTF();

		if (!checkString.equals("***ADVENTURE***"))
		{
			throw new RuntimeException(
					"Error while reading adventure from file. "
					+ "Checkstring ***ADVENTURE*** was not ok.");
		}
	}

	public final String getEpilog()
	{
		return TextTable.getString(this.epilogId);
	}

	public final String getProlog()
	{
		return TextTable.getString(this.prologId);
	}

	public final int getTextCount()
	{
		return this.textIds.length;
	}

	public final String getText(short index)
	{
		return TextTable.getString(this.textIds[index]);
	}
}
