package com.tf.cvcalc.doc;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;

import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.base.util.UnitConverter;

public class PrintSettings implements Cloneable {
    
    public final static short FLAG_1 = 1;
    public final static short FLAG_2 = 2;
    public final static short FLAG_4 = 4;
    public final static short FLAG_8 = 8;
    public final static short FLAG_16 = 16;
    public final static short FLAG_32 = 32;
    public final static short FLAG_64 = 64;
    public final static short FLAG_128 = 128;
    public final static short FLAG_256 = 256;
    public final static short FLAG_512 = 512;
    public final static short FLAG_1024 = 1024;
    public final static short FLAG_2048 = 2048;
    public final static short FLAG_MASK_LOW = (short) 0xC00;
    public final static short FLAG_4096 = 4096;
    public final static short FLAG_8192 = 8192;
    public final static short FLAG_MASK_HIGH = (short) 0x3000;
    
    public final static byte KIND_0 = 0;
    public final static byte KIND_1 = 1;
    public final static byte KIND_2 = 2;
    public final static byte KIND_3 = 3;
    public final static byte KIND_4 = 4;
    public final static byte KIND_5 = 5;
    
    private short flags;
    private short paperSize;
    private short copies = 1;
    private short startPage = 1;
    private short endPage = 1;
    private short pagesAcross;
    private short pagesDown;
    private short pageOrder;
    private int scale;    
    
    public final static double DEFAULT_MARGIN = UnitConverter.fromMillimeters(19.0);
    private double topMargin = DEFAULT_MARGIN;
    private double bottomMargin = DEFAULT_MARGIN;
    private double leftMargin = UnitConverter.fromMillimeters(25.0);
    private double rightMargin = UnitConverter.fromMillimeters(25.0);
    private double headerHeight = UnitConverter.fromMillimeters(13.0);
    private double footerHeight = UnitConverter.fromMillimeters(13.0);
    
    private HeaderFooter firstSetting = null;
    private HeaderFooter secondSetting = null;
    private CellRefList primaryHeaderFooter = new CellRefList();
    private CellRefList secondaryHeaderFooter = new CellRefList();

    private int scalePercent = 100;
    private boolean defaultOn = true;
    private boolean horizontallyCentered = true;
    private boolean verticallyCentered = false;
    private boolean printGridlines = false;
    
    private Dimension pageSize = new Dimension();
    private Rectangle printableRect = new Rectangle();
    
    private DefinedName headerBlock;
    private DefinedName footerBlock;

    private CVSheet sheetContext = null;
    
    public PrintSettings(CVSheet sheetContext) {
        this.sheetContext = sheetContext;
        paperSize = (short) PAPER_A4.getIndex();
    }
    
    private void resetPaper() {
        setPaperSize((short)PAPER_A4.getIndex());
    }

    public final HeaderFooter getFirstSetting() {
        return firstSetting;
    }

    public final void setFirstSetting(HeaderFooter setting) {
        this.firstSetting = setting;
    }

    public final HeaderFooter getSecondSetting() {
        return secondSetting;
    }

    public final void setSecondSetting(HeaderFooter setting) {
        this.secondSetting = setting;
    }
    
    public final HeaderFooter createFirstSetting(Workbook book) {
        firstSetting = new HeaderFooter(book);
        return firstSetting;
    }
    
    public final HeaderFooter createSecondSetting(Workbook book) {
        secondSetting = new HeaderFooter(book);
        return secondSetting;
    }
    
    public final void setFlags(short newFlags) {
        flags = newFlags;
    }
    
    public final short getFlags() {
        return flags;
    }
    
    public final boolean isFlag1() {
        return (flags & FLAG_1) == FLAG_1;
    }
    
    public final void setFlag1(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_1);
    }

    public final boolean isFlag2() {
        return (flags & FLAG_2) == FLAG_2;
    }
    
    public final void setFlag2(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_2);
    }

    public final boolean isFlag4() {
        return (flags & FLAG_4) == FLAG_4;
    }
    
    public final void setFlag4(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_4);
    }

    public final boolean isFlag8() {
        return (flags & FLAG_8) == FLAG_8;
    }
    
    public final void setFlag8(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_8);
    }

    public final boolean isFlag16() {
        return (flags & FLAG_16) == FLAG_16;
    }
    
    public final void setFlag16(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_16);
    }

    public final boolean isFlag32() {
        return (flags & FLAG_32) == FLAG_32;
    }
    
    public final void setFlag32(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_32);
        setPaperSize(getPaperSize());
        
        final Workbook workbook = sheetContext.getWorkbook();
        workbook.fireSheetPropertyChange(sheetContext, "paperChanged", null, null);
    }

    public final boolean isFlag64() {
        return (flags & FLAG_64) == FLAG_64;
    }
    
    public final void setFlag64(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_64);
    }

    public final boolean isFlag128() {
        return (flags & FLAG_128) == FLAG_128;
    }
    
    public final void setFlag128(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_128);
    }

    public final boolean isFlag256() {
        return (flags & FLAG_256) == FLAG_256;
    }
    
    public final void setFlag256(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_256);
    }

    public final boolean isFlag512() {
        return (flags & FLAG_512) == FLAG_512;
    }
    
    public final void setFlag512(boolean flag) {
        flags = (short) applyFlag(flag, flags, FLAG_512);
    }
    
    public final short getPaperSize() {
        return paperSize;
    }
    
    public final void setPaperSize(short paperSize) {
        
        if (paperSize != this.paperSize) {
            this.paperSize = paperSize;
            final Workbook workbook = sheetContext.getWorkbook();
            
            workbook.fireSheetPropertyChange(sheetContext, "paperChanged", null, null);
        }
    }
    
    public final void setPaperSizeById(short id) {
        final PaperSize[] table = PAPER_SIZES;

        for (int i=0; i<table.length; i++) {
            if (table[i].getCode() == (byte) id) {
                setPaperSize((short) table[i].getIndex());
            }
        }        
    }

    public final short getPaperCode() {
        return (short) PAPER_SIZES[getPaperSize()].getCode();
    }

    public final Dimension getPageSize() {
        final int width = sheetContext.getLayout().getWidth();
        final int height = sheetContext.getLayout().getHeight();
        
        pageSize.setSize(width, height);
        return pageSize;
    }

    public final Rectangle getPrintableRect() {
        final int x = sheetContext.getLayout().getX();
        final int y = sheetContext.getLayout().getY();
        final int w = sheetContext.getLayout().getRectWidth();
        final int h = sheetContext.getLayout().getRectHeight();
        
        printableRect.setBounds(x, y, w, h);
        return printableRect;
    }

    public final int getPageWidth() {
        return sheetContext.getLayout().getPageWidth();
    }

    public final int getPageHeight() {
        return sheetContext.getLayout().getPageHeight();
    }

    public final short getCopies() {
        return copies;
    }

    public final void setCopies(short copies) {
        this.copies = copies;
    }

    public final short getStartPage() {
        return startPage;
    }
    
    public final void setStartPage(short startPage) {
        this.startPage = startPage;
    }
    
    public final short getEndPage() {
        return endPage;
    }

    public final void setEndPage(short endPage) {
        this.endPage = endPage;
    }

    public final short getPagesAcross() {
        return pagesAcross;
    }

    public final void setPagesAcross(short pagesAcross) {
        this.pagesAcross = pagesAcross;
    }

    public final short getPagesDown() {
        return pagesDown;
    }

    public final void setPagesDown(short pagesDown) {
        this.pagesDown = pagesDown;
    }

    public final short getPageOrder() {
        return pageOrder;
    }

    public final void setPageOrder(short pageOrder) {
        this.pageOrder = pageOrder;
    }
    
    public final int getScale() {
        return scale;
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    public final double getTopMargin() {
        return topMargin;
    }

    public final double getEffectiveTopMargin() {
        return topClamped ? 0 : topMargin;
    }
    
    private float printableLeft = 0;
    private float printableRight = 0;
    private float printableWidth = 0;
    private float printableTop = 0;
    private float printableBottom = 0;
    private float printableHeight = 0;
    
    // set when a margin was raised to the printer's unprintable area
    private boolean topClamped = false;
    private boolean bottomClamped = false;
    private boolean leftClamped = false;
    private boolean rightClamped = false;
    private boolean headerClamped = false;
    private boolean footerClamped = false;
    
    public final void setTopMargin(double margin) {
        if (printableLeft > margin) { 
            topMargin = printableLeft;
            topClamped = true;
        } else {
            topMargin = margin;
            topClamped = false;
        }
    }
    
    public final double getBottomMargin() {
        return bottomMargin;
    }
    
    public final double getEffectiveBottomMargin() {
        return bottomClamped ? 0 : bottomMargin;
    }
    
    public final void setBottomMargin(double margin) {
        if (printableWidth > margin) { 
            bottomMargin = printableWidth;
            bottomClamped = true;
        } else {
            bottomMargin = margin;
            bottomClamped = false;
        }
    }

    public final double getLeftMargin() {
        return leftMargin;
    }
    
    public final double getEffectiveLeftMargin() {
        return leftClamped ? 0 : leftMargin;
    }
    
    public final void setLeftMargin(double margin) {
        if (printableTop > margin) {
            leftMargin = printableTop;
            leftClamped = true;
        } else {
            leftMargin = margin;
            leftClamped = false;
        }
    }

    public final double getRightMargin() {
        return rightMargin;
    }
    
    public final double getEffectiveRightMargin() {
        return rightClamped ? 0 : rightMargin;
    }
    
    public final void setRightMargin(double margin) {
        if (printableHeight > margin) {
            rightMargin = printableHeight;
            rightClamped = true;
        } else {
            rightMargin = margin;
            rightClamped = false;
        }
    }

    public final double getHeaderHeight() {
        return headerHeight;
    }
    
    public final double getEffectiveHeaderHeight() {
        return headerClamped ? 0 : headerHeight;
    }
    
    public final void setHeaderHeight(double margin) {
        if (printableTop > margin) {
            headerHeight = printableTop;
            headerClamped = true;
        } else {
            headerHeight = margin;
            headerClamped = false;
        }
    }

    public final double getFooterHeight() {
        return footerHeight;
    }

    public final double getEffectiveFooterHeight() {
        return footerClamped ? 0 : footerHeight;
    }
    
    public final void setFooterHeight(double margin) {
        if (printableHeight > margin) {
            footerHeight = printableHeight;
            footerClamped = true;
        } else {
            footerHeight = margin;
            footerClamped = false;
        }
    }

    public final CellRefList getPrimaryHeaderFooter() {
        return primaryHeaderFooter;
    }
    
    public final void setPrimaryHeaderFooter(CellRefList list) {
        primaryHeaderFooter = list;
    }

    public final CellRefList getSecondaryHeaderFooter() {
        return secondaryHeaderFooter;
    }
    
    public final void setSecondaryHeaderFooter(CellRefList list) {
        secondaryHeaderFooter = list;
    }
    
    public final short getFlagsMaskLow() {
        return (short) (flags & FLAG_MASK_LOW);
    }
    
    public final void addFlagsLow(short value) {
        flags |= value;
    }

    public final short getFlagsMaskHigh() {
        return (short) (flags & FLAG_MASK_HIGH);
    }
    
    public final void addFlagsHigh(short value) {
        flags |= value;
    }
    
    private int applyFlag(boolean flag, int flags, int pos) {
        return flag ? flags | pos : flags & ~pos;
    }
    
    public void setScalePercent(int scalePercent) {
        this.scalePercent = scalePercent;
    }
    
    public int getScalePercent() {
        return scalePercent;
    }
    
    public boolean isHorizontallyCentered() {
        return horizontallyCentered;
    }
    
    public void setHorizontallyCentered(boolean horizontallyCentered) {
        this.horizontallyCentered = horizontallyCentered;
    }
    
    public boolean isVerticallyCentered() {
        return verticallyCentered;
    }
    
    public void setVerticallyCentered(boolean verticallyCentered) {
        this.verticallyCentered = verticallyCentered;
    }
    
    public boolean isPrintGridlines() {
        return printGridlines;
    }
    
    public void setPrintGridlines(boolean printGridlines) {
        this.printGridlines = printGridlines;
    }
    
    public void setHeaderBlock(DefinedName name) {
        headerBlock = name;
    }
    
    public void setFooterBlock(DefinedName name) {
        footerBlock = name;
    }
    
    public DefinedName getFooterBlock() {
        return footerBlock;
    }

    public DefinedName getHeaderBlock() {
        return headerBlock;
    }
    
    public CellRange getHeaderElement() {
        CellRange result = null;
        
        final DefinedName name = headerBlock;
        if (name != null) {
            final Object object = name.getValue();
            
            if (object instanceof Region) {
               final Region sheetRegion = (Region) object;
               final CellRange element = sheetRegion.getRange(0);
               result = element; 
            }
        }
        
        return result;
    }
    
    public byte[] getHeaderBytes() {
        byte[] result = null;
        
        if (headerBlock != null) {
            final DefinedName name = headerBlock;
            if (name != null) {
                result = name.getData();
            }
        }

        return result;
    }

    public CellRange getFooterElement() {
        CellRange result = null;
        
        final DefinedName name = footerBlock;
        if (name != null) {
            final Object object = name.getValue();
            
            if (object instanceof Region) {
               final Region sheetRegion = (Region) object;
               final CellRange element = sheetRegion.getRange(0);
               
               result = element; 
            }
        }
        
        return result;
    }
    
    public byte[] getFooterBytes() {
        byte[] result = null;
        
        if (footerBlock != null) {
            final DefinedName name = footerBlock;
            if (name != null) {
                result = name.getData();
            }
        }
        
        return result;
    }
    
    public Object copyFor(CVSheet ctx) {
        PrintSettings newSettings = null;
        
        try {
            newSettings = (PrintSettings) super.clone();
        
            newSettings.sheetContext = ctx;
            
            if (pageSize != null) {
                newSettings.pageSize = (Dimension) pageSize.clone();
            }
            
            if (printableRect != null) {
                newSettings.printableRect = (Rectangle) printableRect.clone();
            }
            
            final Workbook workbook = ctx.getWorkbook();
            final DefinedNames names = workbook.getCellStore();
            
            if (headerBlock!= null) {
                newSettings.setHeaderBlock(names.addOrReplace(names.storeEntry(headerBlock.getDisplayName(),
                        ctx.getDefaultWidth(), headerBlock.asRegion(), false)));
            }
            
            if (footerBlock != null) {
                newSettings.setFooterBlock(names.addOrReplace(names.storeEntry(footerBlock.getDisplayName(),
                        ctx.getDefaultWidth(), footerBlock.asRegion(), false)));
            }
            
            if (firstSetting != null) {
                newSettings.setFirstSetting((HeaderFooter) firstSetting.clone());
            }
            
            if (secondSetting != null) {
                newSettings.setSecondSetting((HeaderFooter) secondSetting.clone());
            }
            
            if (primaryHeaderFooter != null) {
                newSettings.primaryHeaderFooter = (CellRefList) primaryHeaderFooter.clone();
            }
            
            if (secondaryHeaderFooter != null) {
                newSettings.secondaryHeaderFooter = (CellRefList) secondaryHeaderFooter.clone();
            }
            
        } catch (CloneNotSupportedException cnse) {
            if (DebugFlags.ENABLED)
                System.out.println("[CVPrintInfo::clone()] Clone Failed");
        }
        
        return newSettings;
    }

    public void applyPrinter(PrintService printerService) {
        final PrintRequestAttributeSet printAttrs = new HashPrintRequestAttributeSet();
        final DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
        
        final PrintService psdefault;
        if (printerService == null) {
           psdefault = PrintServiceLookup.lookupDefaultPrintService();
        } else {
            psdefault = printerService;
        }
        
        if (psdefault == null) {
            return;
        }
        
        final PrintService services[] = new PrintService[] {psdefault};
        for (int i=0; i<services.length; i++) {
            final PrintService service = services[i];
            final Media[] medias = PrintMediaCache.getMedia(service);
            final MediaPrintableArea[] areas = PrintMediaCache.getPrintableAreas(service);
            
            int index = 0;
            PaperSize selectedPaper = null;
            
            {
                short ordinal = getPaperSize();
                final PaperSize requestedPaper = PAPER_SIZES[ordinal]; 
                
                if (medias == null || areas == null) {
                    // ignored
                } else {
                    for (index = 0; index < medias.length; index++) {
                        if (medias[index] instanceof MediaSizeName) {
                            if (PaperSize.getSettingId(requestedPaper).equals(medias[index].toString())) {
                                applyPrintableArea(areas[index]);
                                return;
                            }
                        }
                    }
                }
            }
            
            // fall back to the printable area of A4
            if (selectedPaper == null && medias != null && areas != null) {
                PaperSize defaultPaper = PAPER_SIZES[PAPER_A4.getIndex()];
                
                for (index = 0; index < medias.length; index++) {
                    if (medias[index] instanceof MediaSizeName) {
                        if (PaperSize.getSettingId(defaultPaper).equals(medias[index].toString())) {
                            applyPrintableArea(areas[index]);
                            return;
                        }
                    }
                }
            }
        }
    }
    
    private void applyPrintableArea(MediaPrintableArea area) {
        // printable area as x, y, width, height in millimetres
        final float[] xys = area.getPrintableArea(MediaPrintableArea.MM);
        
        short size = getPaperSize();
        final PaperSize paperSize = PAPER_SIZES[size];
        final float pageWidth = (float) paperSize.getWidth();        
        final float pageHeight = (float) paperSize.getHeight();

        printableLeft = (float) UnitConverter.fromMillimeters(xys[0]);
        printableRight = (float) UnitConverter.fromMillimeters(xys[2]);
        printableWidth = pageWidth - (printableRight + printableLeft);
        printableTop = (float) UnitConverter.fromMillimeters(xys[1]);
        printableBottom = (float) UnitConverter.fromMillimeters(xys[3]);
        printableHeight = pageHeight - (printableBottom + printableTop);
    }
    
    private final static String ISO_B5_ID = "iso-b5";
    private final static String ISO_A4_ID = "iso-a4";
    private final static String ISO_B4_ID = "iso-b4";
    private final static String ISO_A3_ID = "iso-a3";
    private final static String NA_LETTER_ID = "na-letter";
    private final static String ISO_A5_ID = "iso-a5";
    private final static String NA_LEGAL_ID = "na-legal";   
    
    public static final PaperSize PAPER_B5 = new PaperSize(0, 13, "B5", ISO_B5_ID, UnitConverter.fromMillimeters(176.0), UnitConverter.fromMillimeters(250.0));
    public static final PaperSize PAPER_A4 = new PaperSize(1, 9, "A4", ISO_A4_ID, UnitConverter.fromMillimeters(210.0), UnitConverter.fromMillimeters(297.0));
    public static final PaperSize PAPER_B4 = new PaperSize(2, 12, "B4", ISO_B4_ID, UnitConverter.fromMillimeters(250.0), UnitConverter.fromMillimeters(353.0));
    public static final PaperSize PAPER_A3 = new PaperSize(3, 8, "A3", ISO_A3_ID, UnitConverter.fromMillimeters(297.0), UnitConverter.fromMillimeters(420.0));
    public static final PaperSize PAPER_LETTER = new PaperSize(4, 1, "Letter", NA_LETTER_ID, UnitConverter.fromInches(8.5), UnitConverter.fromInches(11.0));
    public static final PaperSize PAPER_A5 = new PaperSize(5, 11, "A5", ISO_A5_ID, UnitConverter.fromMillimeters(148.0), UnitConverter.fromMillimeters(210.0));
    public static final PaperSize PAPER_LEGAL = new PaperSize(6, 5, "Legal", NA_LEGAL_ID, UnitConverter.fromInches(8.5), UnitConverter.fromInches(14.0));
    
    /**
     * Standard Paper Size List
     */
    public static final PaperSize[] PAPER_SIZES = {PAPER_B5, PAPER_A4, PAPER_B4, PAPER_A3, PAPER_LETTER, PAPER_A5, PAPER_LEGAL};
}
