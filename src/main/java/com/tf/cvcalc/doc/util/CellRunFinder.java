/*
 * Finds rectangular runs of blank or empty cells in a sheet and adds each run to elements as a
 * CellRange. Either processWhole or processElement first sets the row bounds lower and upper and
 * the column bounds base and size; processElement clips them to the sheet's last row and column.
 * processCurrent then walks rows from upper to lower. In each row, processSpan finds runs left to
 * right, and each run is grown upward into a range. The values array holds one row marker per
 * column, and processSpan compares these markers with the current row.
 */
package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.doc.AbstractBuilder;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.DocResources;
import com.tf.cvcalc.doc.ParsedFormula;
import com.tf.cvcalc.doc.SheetLimits;
import com.tf.cvcalc.doc.Workbook;

public class CellRunFinder extends AbstractBuilder implements SheetLimits {
    public CellRunFinder(Workbook workbook, ParsedFormula formula) {
        super(workbook, formula);
    }

    @Override
    protected void processWhole() {
        this.lower = this.sheet.getFirstRow();
        this.upper = this.sheet.getLastRow();
        this.base = 0;
        this.size = this.sheet.getLastColumn();
    }

    @Override
    protected void processElement(CellRange range) {
        int lastRow = this.sheet.getLastRow();
        short lastColumn = this.sheet.getLastColumn();
        this.lower = range.getFirstRow();
        this.upper = range.getLastRow();
        if (this.upper > lastRow) {
            this.upper = lastRow;
        }

        this.base = range.getFirstColumn();
        this.size = range.getLastColumn();
        if (this.size > lastColumn) {
            this.size = lastColumn;
        }

    }

    @Override
    public void build() throws Exception {
        try {
            super.build();
        } catch (Exception e) {
            throw new Exception(DocResources.getString("ID_MSG_NO_CELL_WERE_FOUND"));
        }
    }

    @Override
    protected void processCurrent() {
        // There is one marker slot per column from base to size inclusive, indexed by col - base;
        // for example, base 2 and size 5 give 4 slots.
        this.values = new int[this.size - this.base + 1];
        this.fillRange(this.base, this.size, this.upper);

        // Walk the rows bottom-up; each run of columns found in a row is grown upwards into a range.
        int row = this.upper;
        while(row >= this.lower) {
            int col = this.base;

            while(true) {
                this.processSpan(row, col);
                // No run is left in this row, so the scan moves up one row and restarts at column
                // base.
                if (this.bounds[0] == -1) {
                    --row;
                    break;
                }

                int top;
                // A single-column run grows upward while the cell is empty. A wider run grows
                // while every cell in it is blank or empty, and also needs one of these: it
                // reaches column size, the right-hand neighbour's marker is below the row, or that
                // neighbour is not empty.
                if (this.bounds[0] == this.bounds[1]) {
                    for(top = row - 1; top >= this.lower && this.sheet.isEmptyCell(top, this.bounds[0]); --top) {
                    }
                } else {
                    for(top = row - 1; top >= this.lower && this.isRangeFilled(top, this.bounds[0], this.bounds[1]) && (this.bounds[1] == this.size || this.values[this.bounds[1] + 1 - this.base] < top || !this.sheet.isEmptyCell(top, this.bounds[1] + 1)); --top) {
                    }
                }

                this.fillRange(this.bounds[0], this.bounds[1], top);
                // top is the first row that failed, so the range covers top + 1 through row; for
                // example, row 10 with the loop stopping at 6 gives rows 7 to 10.
                this.elements.addRange(new CellRange(top + 1, this.bounds[0], row, this.bounds[1]));
                // Scanning continues in the same row to the right of this run.
                col = this.bounds[1] + 1;
            }
        }

    }

    /**
     * Finds the next run of columns, starting at startCol, whose recorded row is the given row,
     * and stores its first and last column in bounds (-1 when none is found).
     */
    @Override
    protected void processSpan(int row, int startCol) {
        this.bounds[0] = -1;
        this.bounds[1] = -1;
        int col;
        // When the row object is missing, only the markers decide the run: it starts at the first
        // column marked with this row and extends while the marker stays equal.
        if (this.sheet.getRow(row) == null) {
            for(col = startCol; col <= this.size; ++col) {
                if (this.values[col - this.base] == row) {
                    this.bounds[0] = col;
                    break;
                }
            }

            if (this.bounds[0] == -1) {
                return;
            }

            for(col = this.bounds[0] + 1; col <= this.size; ++col) {
                if (this.values[col - this.base] != row) {
                    this.bounds[1] = col - 1;
                    break;
                }
            }

            if (this.bounds[1] == -1) {
                this.bounds[1] = this.size;
            }

            return;
        }

        // Columns that are skipped while still marked with this row have their marker lowered to
        // row - 1, so they are looked at again on the row above.
        for(col = startCol; col <= this.size; ++col) {
            if ((this.sheet.isBlankAt(row, col) || this.sheet.isEmptyCell(row, col)) && this.values[col - this.base] == row) {
                this.bounds[0] = col;
                break;
            }

            if (this.values[col - this.base] == row) {
                this.values[col - this.base] = row - 1;
            }
        }

        if (this.bounds[0] == -1) {
            return;
        }

        // The run ends at the first non-blank, non-empty cell or the first column not marked with
        // this row. Each column taken into the run also has its marker lowered to row - 1.
        for(col = this.bounds[0] + 1; col <= this.size; ++col) {
            if (!this.sheet.isBlankAt(row, col) && !this.sheet.isEmptyCell(row, col) || this.values[col - this.base] != row) {
                this.bounds[1] = col - 1;
                break;
            }

            if (this.values[col - this.base] == row) {
                this.values[col - this.base] = row - 1;
            }
        }

        // With no break, the run extends to the last column, size.
        if (this.bounds[1] == -1) {
            this.bounds[1] = this.size;
        }

    }

    /**
     * Returns true only when every cell from firstCol to lastCol in the row is blank or empty; if
     * firstCol is greater than lastCol, it is true.
     */
    protected boolean isRangeFilled(int row, int firstCol, int lastCol) {
        for(int col = firstCol; col <= lastCol; ++col) {
            if (!this.sheet.isBlankAt(row, col) && !this.sheet.isEmptyCell(row, col)) {
                return false;
            }
        }

        return true;
    }

    protected boolean isFilled(int row, int col) {
        return this.sheet.isBlankAt(row, col) || this.sheet.isEmptyCell(row, col);
    }
}
