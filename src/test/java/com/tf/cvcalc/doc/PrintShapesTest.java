package com.tf.cvcalc.doc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import com.tf.common.imageutil.ImageData;
import com.tf.drawing.GroupShape;
import com.tf.drawing.Shape;

class PrintShapesTest {

	private static Workbook bookWithData() {
		Workbook wb = new Workbook();
		wb.createSheets(2);
		CVSheet sheet = wb.getSheet(0);
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 4; c++) {
				sheet.setNumberAt(r, c, r * 10 + c, (short) 0);
			}
		}
		return wb;
	}

	private static void assertRange(int r1, int c1, int r2, int c2, CellRange range) {
		assertEquals(r1 + "," + c1 + ":" + r2 + "," + c2, range.getFirstRow() + "," + range.getFirstColumn() + ":"
				+ range.getLastRow() + "," + range.getLastColumn());
	}

	private static String spans(CellRefList list) {
		String text = "";
		for (int i = 0; i < list.size(); i++) {
			IndexSpan span = (IndexSpan) list.getItems().get(i);
			text += span.getIndex() + ":" + span.getBegin() + "-" + span.getEnd() + " ";
		}
		return text.trim();
	}

	private static String shownRows(CVSheet sheet, String[] names) {
		String text = "";
		for (int r = 0; r < names.length; r++) {
			text += sheet.getRowHeight(r) == 0 ? "" : names[r] + " ";
		}
		return text.trim();
	}

	// In an "equals" filter "?" stands for exactly one character, "*" for any; other characters are plain text
	@Test
	void filterWildcardsMatchPlainTextAroundThem() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sheet = wb.getSheet(0);
		String[] names = {"Name", "ab", "a", "a.b", "axb", "a(1)"};
		for (int r = 0; r < names.length; r++) {
			sheet.setIntAt(r, 0, wb.addEntry(names[r]), (short) 0);
		}
		AutoFilter filter = new AutoFilter(sheet, new CellRange(0, 0, 5, 0));
		sheet.setAutoFilter(filter);
		AutoFilterColumn col = filter.getColumn(0);

		col.applyCriterion(AutoFilterColumn.createCriterionValue("a?", (byte) 2), (byte) 2);
		assertEquals("Name ab", shownRows(sheet, names));
		col.applyCriterion(AutoFilterColumn.createCriterionValue("a.b*", (byte) 2), (byte) 2);
		assertEquals("Name a.b", shownRows(sheet, names));
		col.applyCriterion(AutoFilterColumn.createCriterionValue("a(*", (byte) 2), (byte) 2);
		assertEquals("Name a(1)", shownRows(sheet, names));
	}

	// Page setup, page breaks, headers and footers
	@Test
	void setsUpThePrintedPage() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		PrintSettings ps = sheet.getPrintSettings();

		// Letter (SETUP code 1), landscape
		ps.setPaperSizeById((short) 1);
		ps.setFlag32(true);
		assertSame(PrintSettings.PAPER_LETTER, PrintSettings.PAPER_SIZES[ps.getPaperSize()]);
		assertEquals(1, ps.getPaperCode());
		assertTrue(ps.isFlag32());

		// a manual break before row 4 across the sheet; a partial break at the same row gives way to it
		int maxCol = wb.getMaxCol();
		sheet.getCellRefs().addItem(sheet, new IndexSpan(3, 0, 2), true);
		sheet.getCellRefs().addItem(sheet, new IndexSpan(3, 0, maxCol), true);
		sheet.getCellRefs().addItem(sheet, new IndexSpan(3, 1, 2), true);
		sheet.getColumnRefList().addItem(sheet, new IndexSpan(2, 0, wb.getMaxRow()), false);
		assertEquals("3:0-" + maxCol, spans(ps.getRowBreakList()));
		assertEquals("2:0-" + wb.getMaxRow(), spans(ps.getColumnBreakList()));

		// footer "Page 1 of ?" from the presets; header: text left, page number right
		HeaderFooterOptions options = new HeaderFooterOptions(Locale.ENGLISH, wb);
		assertEquals(9, options.getItemCount());
		assertEquals("(none)", options.getItem(0).toString());
		assertEquals("Sheet1, Page 1", options.getItem(5).toString());
		ps.setSecondSetting(options.getItem(2));
		assertEquals("Page 1 of ?", ps.getSecondSetting().toString());
		HeaderFooter header = ps.createFirstSetting(wb);
		header.setLeft(new FieldValue[] {new FieldValue((short) 0, "Budget")});
		header.setRight(new FieldValue[] {new FieldValue((short) 0, FieldValue.PAGE_NUMBER)});
		assertEquals("Budget, 1", ps.getFirstSetting().toString());

		// a page bounded by its last column B and last row 6 spans two columns and six rows
		CellLayout layout = sheet.getLayout();
		layout.setMaxBounds(1, 5);
		layout.computeLayout();
		assertEquals(sheet.sumColumnWidthsZoomed(0, 2, 1f), layout.getLeftExtent());
		assertEquals(sheet.sumRowHeightsZoomed(0, 6, 1f), layout.getTopExtent());

		// the file name of a book never saved is empty
		new DocumentProperties(wb);
		assertEquals("", FieldValue.getDisplayText(wb, new FieldValue((short) 0, FieldValue.FILE_PATH), false));
	}

	// Partial page breaks are fitted to the print area, and back to the whole sheet without one
	@Test
	void printAreaFitsPartialPageBreaks() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		int maxCol = wb.getMaxCol();
		int maxRow = wb.getMaxRow();
		sheet.getCellRefs().add(new IndexSpan(4, 0, 2));
		sheet.getCellRefs().add(new IndexSpan(5, 0, maxCol));
		sheet.getCellRefs().add(new IndexSpan(9, 0, 2));
		sheet.getColumnRefList().add(new IndexSpan(2, 4, 9));
		sheet.getColumnRefList().add(new IndexSpan(2, 7, 9));

		// print area B4:C6: the breaks inside it that overlap it take its columns / rows
		sheet.setPrintAreaRegion(new Region(wb.indexOfRangeUnnamed(0, 0), 3, 1, 5, 2));
		assertEquals("4:1-2 5:0-" + maxCol + " 9:0-2", spans(sheet.getCellRefs()));
		assertEquals("2:3-5 2:7-9", spans(sheet.getColumnRefList()));

		sheet.setPrintAreaRegion(null);
		assertNull(sheet.getPrintArea());
		assertEquals("4:0-" + maxCol + " 5:0-" + maxCol + " 9:0-" + maxCol, spans(sheet.getCellRefs()));
		assertEquals("2:0-" + maxRow, spans(sheet.getColumnRefList()));
	}

	// The print area and the print titles are the sheet's names "Print_Area" and "Print_Titles"
	@Test
	void printAreaAndTitlesAreSheetNames() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		PrintSettings ps = sheet.getPrintSettings();
		// a region names its sheet through the book's sheet-reference table
		int sheet1 = wb.indexOfRangeUnnamed(0, 0);

		// print area B2:C4, and B3:C3 inside it, which is dropped
		Region b2c4 = new Region(sheet1, 1, 1, 3, 2);
		b2c4.addRange(new CellRange(2, 1, 2, 2));
		sheet.setPrintAreaRegion(b2c4);
		Region area = sheet.getPrintArea();
		assertEquals(1, area.getSize());
		assertRange(1, 1, 3, 2, area.getRange(0));
		assertEquals("=Sheet1!$B$2:$C$4", wb.getFormulaEngine().getParser().parseFormula(sheet.getPrintAreaBytes(), 0, 0, 0));

		// whole columns A:B print down to the last used row, whole rows 2:3 across to the last used column
		sheet.setPrintAreaRegion(new Region(sheet1, 0, 0, wb.getMaxRow(), 1));
		assertRange(0, 0, 5, 1, sheet.getPrintArea().getRange(0));
		sheet.setPrintAreaRegion(new Region(sheet1, 1, 0, 2, wb.getMaxCol()));
		assertRange(1, 0, 2, 3, sheet.getPrintArea().getRange(0));

		// print titles: rows 1:2 repeat at the top of each page, then column A at the left
		DefinedNames names = wb.getCellStore();
		int titles = names.storeEntry("Print_Titles", 0, new Region(sheet1, 0, 0, 1, wb.getMaxCol()), false);
		assertRange(0, 0, 1, wb.getMaxCol(), ps.getHeaderElement());
		assertNull(ps.getFooterElement());
		names.setEntryData(titles, wb.getFormulaEngine().getCompiler().compile(new Region(sheet1, 0, 0, wb.getMaxRow(), 0)));
		assertRange(0, 0, wb.getMaxRow(), 0, ps.getFooterElement());
		assertNull(ps.getHeaderElement());
	}

	// A protected sheet refuses an edit of a locked cell
	@Test
	void protectedSheetRefusesLockedCells() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		SheetProtection protection = sheet.getSheetProtection();
		CellRange a1 = new CellRange(0, 0, 0, 0);

		assertTrue(protection.canEdit(a1));
		protection.setProtected(true);
		assertTrue(protection.isProtected());
		assertFalse(protection.canEdit(a1));

		// B2:C3 unlocked: it may be edited, a range reaching a locked cell may not
		com.tf.cvcalc.doc.util.CellStyleApplier applier = new com.tf.cvcalc.doc.util.CellStyleApplier(sheet);
		applier.setLockFlags(true, false, false, false);
		applier.applyToRange(new CellRange(1, 1, 2, 2));
		assertTrue(protection.canEdit(new CellRange(1, 1, 2, 2)));
		assertFalse(protection.canEdit(new CellRange(1, 1, 2, 3)));
		assertFalse(protection.canEdit(new CellRange[] {new CellRange(1, 1, 1, 1), new CellRange(3, 1, 3, 1)}));

		// allow flags: Excel's default allows selecting locked and unlocked cells (0x4400)
		assertTrue(protection.isAllowed(0x4400));
		assertFalse(protection.isAllowed(0x0001));
		protection.addAllowFlags(0x0001);
		assertTrue(protection.isAllowed(0x4401));

		protection.setProtected(false);
		assertTrue(protection.canEdit(a1));
	}

	// An unlocked column may be edited below the used cells; the whole sheet, holding locked cells, may not
	@Test
	void protectionReadsColumnStylesAndTheWholeSheet() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		SheetProtection protection = sheet.getSheetProtection();
		com.tf.cvcalc.doc.util.CellStyleApplier applier = new com.tf.cvcalc.doc.util.CellStyleApplier(sheet);
		applier.setLockFlags(true, false, false, false);
		applier.applyToRange(new CellRange(0, 5, wb.getMaxRow(), 5));
		protection.setProtected(true);

		assertTrue(protection.canEdit(new CellRange(99, 5, 120, 5)));
		assertFalse(protection.canEdit(new CellRange(99, 4, 99, 5)));
		assertFalse(protection.canEdit(new CellRange(0, 0, wb.getMaxRow(), wb.getMaxCol())));
	}

	private static Shape addNote(CVSheet sheet, int row, int col, String text) {
		Shape shape = sheet.createShape(202, true, false);
		shape.setAnchor(new ShapeAnchor(sheet, new CellBounds2(row, 10, col + 1, 20, row + 3, 30, col + 3, 40)));
		sheet.getShapeList().add(shape);
		CommentInfo note = new CommentInfo(shape.getShapeId() & 0x3FF, row, col, text);
		shape.setProperty(CommentInfo.COMMENT_KEY, note);
		sheet.getShapeCollection().add(note);
		return shape;
	}

	private static void assertAnchor(int row1, int col1, int row2, int col2, Shape shape) {
		CellBounds2 b = ((ShapeAnchor) shape.getAnchor()).getBounds();
		assertEquals(row1 + "," + col1 + ":" + row2 + "," + col2 + " 10,20,30,40",
				b.getRow1() + "," + b.getCol1() + ":" + b.getRow2() + "," + b.getCol2() + " " + b.getRowOffset1() + ","
						+ b.getColOffset1() + "," + b.getRowOffset2() + "," + b.getColOffset2());
	}

	// Cell comments with their shapes: add, find, move with cells, remove
	@Test
	void commentsFollowTheirCells() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		ShapeCollection notes = sheet.getShapeCollection();
		Shape b2 = addNote(sheet, 1, 1, "check B2");
		Shape d5 = addNote(sheet, 4, 3, "check D5");

		assertEquals("check B2", notes.getAt(1, 1).getText());
		assertNull(notes.getAt(1, 2));
		assertSame(notes.getAt(4, 3), notes.findByShape(d5));
		assertEquals(2, sheet.getShapeList().getShapeCount());
		assertArrayEquals(new int[] {7, 6}, ShapeAnchor.getMaxExtents(sheet.getShapeList(), sheet));

		// B2's note moves to F3 (1 row down, 4 columns right); its shape moves as far
		notes.moveTo(notes.getAt(1, 1), 2, 5);
		assertNull(notes.getAt(1, 1));
		assertEquals("check B2", notes.getAt(2, 5).getText());
		Shape moved = sheet.getShapeList().getShape(1);
		assertSame(notes.getAt(2, 5), notes.findByShape(moved));
		assertAnchor(2, 6, 5, 8, moved);

		// the cells D5:D6 move 2 rows down and 1 column left: D5's note and shape go with them
		notes.moveArea(new CellRange(4, 3, 5, 3), 6, 2);
		assertNull(notes.getAt(4, 3));
		assertEquals("check D5", notes.getAt(6, 2).getText());
		assertAnchor(6, 3, 9, 5, d5);

		// clearing A1:E10 removes D5's note and its shape, keeps F3's
		notes.removeArea(new CellRange(0, 0, 9, 4), null, sheet.getShapeList());
		assertNull(notes.getAt(6, 2));
		assertEquals(1, sheet.getShapeList().getShapeCount());
		assertSame(moved, sheet.getShapeList().getShape(0));
		assertEquals(1, notes.size2());
	}

	// The notes of a range, except a part of it, are copied with their shapes to another sheet; listeners hear of it
	@Test
	void notesOfARangeAreCopiedAndRemoved() {
		Workbook wb = bookWithData();
		CVSheet sheet = wb.getSheet(0);
		CVSheet target = wb.getSheet(1);
		ShapeCollection notes = sheet.getShapeCollection();
		Shape b2 = addNote(sheet, 1, 1, "B2");
		addNote(sheet, 2, 2, "C3");
		addNote(sheet, 7, 0, "A8");
		final java.util.List heard = new java.util.ArrayList();
		target.getShapeCollection().addListener(new ObjectListener() {
			public void notifyAdded(Object object) {
				heard.add("+" + ((CommentInfo) object).getText());
			}

			public void notifyRemoved(Object object) {
				heard.add("-" + ((CommentInfo) object).getText());
			}
		});

		// copy the notes of A1:D4 except C3
		ShapeCollection copied = notes.subset(new CellRange(0, 0, 3, 3), new CellRange(2, 2, 2, 2));
		assertEquals(1, copied.size2());
		target.getShapeCollection().addAll(copied);
		assertEquals("B2", target.getShapeCollection().getAt(1, 1).getText());
		assertNull(target.getShapeCollection().getAt(2, 2));
		assertEquals(1, target.getShapeList().getShapeCount());
		assertSame(b2, target.getShapeList().getShape(0));

		// removing the copied notes from the source takes their shapes with them
		notes.removeAll(copied);
		assertNull(notes.getAt(1, 1));
		assertEquals("C3", notes.getAt(2, 2).getText());
		assertEquals(2, sheet.getShapeList().getShapeCount());
		assertEquals("[+B2]", heard.toString());
	}

	// Ids in use are skipped; data that is no image data is not stored
	@Test
	void imageTableSkipsUsedIdsAndRefusesBadData() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		ImageTable images = wb.getDrawingModel();
		images.addImage(2, 6, new byte[] {1, 2});
		images.addImage(3, 6, null);
		images.addImage(4, 2, new byte[] {0x78, 1, 2, 3});
		assertEquals(1, images.imageCount());
		assertNull(images.getImage(4));
		assertEquals(0, images.getUseCount(4));

		// a type-2 image not starting with a zlib header is stored as it is
		assertEquals(3, images.findOrAddImage(new ImageData(new byte[] {1, 2}, 2)));
		assertArrayEquals(new byte[] {1, 2}, images.getImage(3).getData());
		assertEquals(-1, images.findOrAddImage(null));
		assertEquals(0, images.getUseCount(-1));
	}

	// A group, nested or at the top of the sheet, is found by its own id like the shapes in it
	@Test
	void groupShapesAreFoundByTheirOwnId() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		GroupShape outer = new GroupShape();
		outer.setShapeId(1025);
		GroupShape inner = new GroupShape();
		inner.setShapeId(1026);
		Shape leaf = new Shape();
		leaf.setShapeId(1027);
		inner.getChildList().add(leaf);
		outer.getChildList().add(inner);
		wb.getSheet(0).getShapeList().add(outer);

		assertSame(inner, wb.findDrawingObject(1026));
		assertSame(outer, wb.findDrawingObject(1025));
	}

	private static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream zip = new DeflaterOutputStream(out);
		zip.write(data);
		zip.close();
		return out.toByteArray();
	}

	// An image is stored once, looked up, its uses counted, and removed
	@Test
	void imagesAreStoredOnceAndCounted() throws Exception {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		ImageTable images = wb.getDrawingModel();
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

		int id = images.findOrAddImage(new ImageData(png, 6));
		assertEquals(id, images.findOrAddImage(new ImageData(png.clone(), 6)));
		assertArrayEquals(png, images.getImage(id).getData());
		assertEquals(2, images.getUseCount(id));

		// other bytes, or the same bytes as another type, are another image
		int other = images.findOrAddImage(new ImageData(png, 5));
		assertNotEquals(id, other);
		assertEquals(1, images.getUseCount(other));
		assertEquals(2, images.imageCount());

		// a zlib-compressed metafile is stored inflated
		byte[] wmf = "metafile records".getBytes("US-ASCII");
		images.addImage(9, 2, deflate(wmf));
		assertArrayEquals(wmf, images.getImage(9).getData());
		assertEquals(9, images.findOrAddImage(new ImageData(wmf, 2)));

		images.removeImage(id);
		assertNull(images.getImage(id));
		assertEquals(0, images.getUseCount(id));
		assertEquals(2, images.imageCount());
	}

	// Allow flags are or-ed: adding the format-cells flag (4) again does not make it format-columns (8).
	@Test
	void addingAnAllowFlagAgainKeepsIt() {
		SheetProtection protection = bookWithData().getSheet(0).getSheetProtection();
		protection.addAllowFlags(0x0004);
		protection.addAllowFlags(0x0004);
		assertTrue(protection.isAllowed(0x4404));
		assertFalse(protection.isAllowed(0x0008));
	}

	// A linked workbook's path relative to this one: in its folder, or from the root (Unix paths).
	@Test
	void aLinkedWorkbooksPathIsRelativeToThisOne() {
		FormattedText below = com.tf.cvcalc.doc.util.FileUtil.toRelativePath("/home/a/Main.xls", "/home/a/sub/Other.xls");
		assertEquals("sub\u0003Other.xls", below.getText());
		FormattedText root = com.tf.cvcalc.doc.util.FileUtil.toRelativePath("/home/a/Main.xls", "/data/Other.xls");
		assertEquals("data\u0003Other.xls", root.getText());
		assertEquals(2, root.getEnd());
	}
}
