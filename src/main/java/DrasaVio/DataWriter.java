/*
 * Declares the output calls a writer must provide. Some values are placed by position or column
 * number, and pairs and records are keyed by a string. There are also calls for flag arrays,
 * binary and blob data, labels, indexes and a count.
 */
package DrasaVio;

public interface DataWriter {
	public void writeStringAt(int pos, String val);
	public void writeNamedString(String name, int pos, String val);
	public void writeTextAt(int pos, String val);
	public void writeNull(int colNum);
	public void writeAltString(int pos, String val);
	public void writePair(String name, String val);

	public void writeFlags(String key, boolean []flags);
	public void writeRecord(String key, String Field1, String Field2, String Field3, String Field4, boolean suppressSyncCheck);

	public void writeBlob(byte[] b, String name, String type, String tablename, boolean[] sf);
	public void writeLabel(String s);
	public void writeIndex(int pos);
	public void writeNamedIndex(String name, int pos, String key);
	public void writeBinary(int colNum, long start, int length, byte[] contents);
	public void writeCount(int length);
	
}
