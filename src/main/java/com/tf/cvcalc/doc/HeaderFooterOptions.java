/*
 * Builds the fixed set of preset header and footer choices for a workbook, each one a HeaderFooter
 * made from arrays of FieldValue runs. The constructor first adds two styles with font height 12
 * to the workbook's format pool. buildParts then turns the localized labels into run arrays that
 * point at those style indices, and buildItems combines the arrays into entries. buildParts must
 * run first, because buildItems reads the arrays it fills. Callers read entries by position, and
 * index 0 is the entry with no parts.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.doc.util.FileUtil;
import java.util.Locale;
import java.util.Vector;

public class HeaderFooterOptions {
	Locale locale = null;
	/**
	 * Starts with room for 18 entries; buildItems adds nine.
	 */
	Vector items = new Vector(18);
	Workbook book = null;
	
    Style plainFormat = null;
    /**
     * The index returned by the format pool, narrowed to short; each plain run stores this index
     * rather than the Style itself.
     */
    short plainFormatIndex = 0;
    Style boldFormat = null;
    short boldFormatIndex = 0;
    
    private FieldValue[] pageHeaderParts = null;
    private FieldValue[] pageFooterParts = null;
    private FieldValue[] corpParts = null;
    private FieldValue[] confidentialParts = null;
    private FieldValue[] pageNumberParts = null;
    private FieldValue[] totalPagesParts = null;
    private FieldValue[] preparedParts = null;
    private FieldValue[] preparedByParts = null;
    
	public HeaderFooterOptions(Locale locale, Workbook book) {
		this.locale = locale;
		this.book = book;
        int fontHeight = 12;
        plainFormat = new Style(this.book.getFormatPool().getFontTable(), fontHeight, (byte)0, false, false, (byte)0, false, (byte)0);
        plainFormatIndex = (short)this.book.getFormatPool().addStyle( plainFormat );
        boldFormat = new Style(this.book.getFormatPool().getFontTable(), fontHeight, (byte)0, true, false, (byte)0, false, (byte)0);
        boldFormatIndex = (short)this.book.getFormatPool().addStyle( boldFormat );
        buildParts();
        buildItems();
	}
	
    private void buildParts() {
        String pageLabel = getPageLabel();
        // The page label may hold a %p placeholder; for example, a label "-%p-" becomes the text
        // "-", a page-number field, and the text "-".
        int pageIndex = pageLabel.indexOf( "%p" );
        if ( pageIndex != -1 ) {
        	String start = pageLabel.substring( 0, pageIndex );
        	String end = pageLabel.substring( pageIndex + 2 );
            pageHeaderParts = new FieldValue[] { new FieldValue( plainFormatIndex, start ), new FieldValue( plainFormatIndex, FieldValue.PAGE_NUMBER ), new FieldValue( plainFormatIndex, end )};
        } else {
        	// Without a placeholder, a Korean locale puts the page number before the label, while
        	// other locales put the label and a space before it.
        	pageHeaderParts = FileUtil.isKoreanLocale( locale ) ? new FieldValue[] { 
        			new FieldValue( this.plainFormatIndex, FieldValue.PAGE_NUMBER ),
        			new FieldValue( this.plainFormatIndex, getPageLabel() ) }
        		: new FieldValue[] { 
        			new FieldValue( this.plainFormatIndex, getPageLabel() + " " ),
        			new FieldValue( this.plainFormatIndex, FieldValue.PAGE_NUMBER ) };
        }
        
        /*
         * Put the current page at the first position and the total pages at the
         * second position of the array when the localized footer string has the '%p'
         * at the first position.
          */
        String ofLabel = getOfLabel();
        int indexP = ofLabel.indexOf( "%p" );
        if ( indexP != -1 ) {
            // Whichever of %p and %t comes first decides which field fills the second slot.
            // Tracing "%p / %t": indexP is 0 and indexT is 5, so part1 is "", part2 is " / " and
            // part3 is "", with the page number second and PAGE_FLAG fourth.
            int indexT = ofLabel.indexOf( "%t" );
            int start = Math.min( indexP, indexT );
            int end = Math.max( indexP, indexT );
            String part1 = ofLabel.substring( 0, start );
            String part2 = ofLabel.substring( start + 2, end );
            String part3 = ofLabel.substring( end + 2 );
            pageFooterParts = new FieldValue[] { new FieldValue( plainFormatIndex, part1 ),
            	new FieldValue( plainFormatIndex, start == indexP ? FieldValue.PAGE_NUMBER : FieldValue.PAGE_FLAG ),
            	new FieldValue( plainFormatIndex, part2 ),
            	new FieldValue( plainFormatIndex, start == indexP ? FieldValue.PAGE_FLAG : FieldValue.PAGE_NUMBER ),
            	new FieldValue( plainFormatIndex, part3 ) };
        } else {
        	// Without placeholders the runs are built around the plain labels; the Korean order
        	// starts with the PAGE_FLAG field and ends with the page label.
        	pageFooterParts = FileUtil.isKoreanLocale( locale ) ? new FieldValue[] { 
        			new FieldValue( plainFormatIndex, FieldValue.PAGE_FLAG ), 
        			new FieldValue( plainFormatIndex, getPageLabel() + " " + getOfLabel() + " " ), 
        			new FieldValue( plainFormatIndex, FieldValue.PAGE_NUMBER ),
        			new FieldValue( plainFormatIndex, getPageLabel() ) }
        		: new FieldValue[] { 
        			new FieldValue( plainFormatIndex, getPageLabel() + " " ), 
        			new FieldValue( plainFormatIndex, FieldValue.PAGE_NUMBER ), 
        			new FieldValue( plainFormatIndex, " " + getOfLabel() + " " ), 
        			new FieldValue( plainFormatIndex, FieldValue.PAGE_FLAG ), 
        	};
        }
        
        // This is the only array that uses the bold style; because getCorpSuffix starts with a
        // space, the text begins with one too.
        corpParts = new FieldValue[] { 
        		new FieldValue( boldFormatIndex, getCorpSuffix() + " " + getConfidentialLabel() ) };
        
        // Each of the next three arrays holds a single field: file path, FIELD_TYPE_5 and date, in
        // that order.
        confidentialParts = new FieldValue[] {
            new FieldValue( plainFormatIndex, FieldValue.FILE_PATH ) };
        
        pageNumberParts = new FieldValue[] {
            new FieldValue( plainFormatIndex, FieldValue.FIELD_TYPE_5) };

        totalPagesParts = new FieldValue[] {
            new FieldValue( plainFormatIndex, FieldValue.DATE ) };

        // Each run here wraps a second FieldValue that carries the text or field, rather than
        // holding it directly; the user name comes from the workbook's id generator.
        preparedParts = new FieldValue[] {
        	new FieldValue( plainFormatIndex, new FieldValue( plainFormatIndex, book.getIdGenerator().getUserName() )) };
        
        preparedByParts = new FieldValue[] { 
        		new FieldValue( plainFormatIndex, new FieldValue( plainFormatIndex, 
        			getPreparedByLabel() + " " + book.getIdGenerator().getUserName() + " " ) ),
        		new FieldValue( plainFormatIndex, new FieldValue( plainFormatIndex, FieldValue.DATE ) ) 
        };
    }
	
    /**
     * Localized labels for the various choices in the header/footer dropdowns.
     */
    public static String getNoneLabel() {
        // Unlike the other label getters this one is static, so it can be read without building
        // the options.
        return DocResources.getString( "ID_COMBOITEM_NONE" );
    }
    
    private String getPageLabel() {
        return DocResources.getString( "ID_COMBOITEM_PAGE" );
    }
    
    private String getOfLabel() {
        return DocResources.getString( "ID_COMBOITEM_OF" );
    }
    
    private String getConfidentialLabel() {
        return DocResources.getString( "ID_COMBOITEM_CONFIDENTIAL" );
    }
    
    private String getPreparedByLabel() {
        return DocResources.getString( "ID_COMBOITEM_PREPARED_BY" );
    }
    
    /**
     * It has a leading space and is not looked up in the resources, so it is the same in every
     * locale.
     */
    private String getCorpSuffix() {
        return " Corp";
    }

    private void buildItems() {
        // No header/footer.
        items.addElement(new HeaderFooter(null, null, null, book));
        
        // The following are built-in formats.
        items.addElement(new HeaderFooter(null, pageHeaderParts, null, this.book)); //Page {0}
        items.addElement(new HeaderFooter(null, pageFooterParts, null, this.book)); //Page {0} of ?
        items.addElement(new HeaderFooter( null, pageNumberParts, null, this.book));
        
        items.addElement(new HeaderFooter( null, confidentialParts, null, this.book));
        // Entries 5 to 8 pair two of the single arrays in both argument orders, so the same array
        // objects are passed to several entries.
        items.addElement(new HeaderFooter(null, pageNumberParts, pageHeaderParts, this.book));
        items.addElement(new HeaderFooter( null, confidentialParts, pageHeaderParts, this.book));
        items.addElement(new HeaderFooter( null, pageHeaderParts, pageNumberParts, this.book));
        items.addElement(new HeaderFooter(null, pageHeaderParts, confidentialParts, this.book));
    }
    
    /**
     * @param idx	The index of the item.
     * @return	The item at the given index.
     */
    public HeaderFooter getItem(int idx) {
        // Positions follow the order in buildItems; an index outside 0 to getItemCount()-1 makes
        // Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (HeaderFooter)items.elementAt( idx );
    }
    
    /**
     * @return	The item count of this object.
     */
    public int getItemCount() {
        // This is nine after construction.
        return items.size();
    }
}
