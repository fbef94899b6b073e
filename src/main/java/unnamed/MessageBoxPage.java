/*
 * Holds one laid-out message box page: its source page index, first and last flags, and line
 * offset ranges.
 */
package unnamed;

public final class MessageBoxPage{

	public short index;
	public boolean first;
	public boolean last;
	public ObjectList lines;

	public MessageBoxPage(short num, boolean isFirstPage, boolean isLastPage){
		super();

		this.lines=new ObjectList();

		index=num;
		first=isFirstPage;
		last=isLastPage;
	}
}
