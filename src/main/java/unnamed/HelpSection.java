/*
 * Keeps a titled help section as a list of pages, each an array of strings. The list starts unset,
 * and getPages reports that as a fresh empty array.
 */
package unnamed;

public final class HelpSection {
    public String title;
    

    private String[][] pages = null;
    
    public HelpSection( String title) {
        this.title = title;
    }
    
    
    
    
    public final String[][] getPages() {
        if ( pages == null) {
            return new String[0][];
        }
        return pages;
    }
    
    /**
     * Grows by exactly one slot per call. The page is stored only after pages points at the longer
     * copy, so it lands in the new last slot.
     */
    public final void addPage( String[] page) {
        String[][] copy = new String[getPages().length + 1][];
        System.arraycopy( getPages(), 0, copy, 0, getPages().length);
        this.pages = copy;
        getPages()[ getPages().length - 1] = page;
    }
    
    public final void clearPages() {
        this.pages = null;
    }
}
