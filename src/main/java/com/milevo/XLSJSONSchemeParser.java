/*
 * Builds the scheme tree from the header rows of a sheet and pairs it with the range of data rows
 * below them. The constructor finds the end-marker row and the column span of the scheme's start
 * row. parseAndGetScheme then calls parse, which walks one row's cells left to right and recurses
 * one row down for each container. A merged region over a container cell sets the columns its
 * children span. Data begins on the row after the marker and ends at the sheet's last row.
 */
package com.milevo;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLSJSONSchemeParser {

	/**
	 * Row index 0 is skipped while searching for the end marker.
	 */
	private final static int COMMENT_ROW_NUM = 0;
	
	private final static int ILLEGAL_ROW_NUM = -1;
	
	private final static String SCHEME_END = "$scheme_end";

	private final static Logger LOGGER = LoggerFactory
			.getLogger(XLSJSONSchemeParser.class);

	private XLSJSONSchemeNode parent_;

	private final Sheet sheet_;
	
	private int schemeEndRowNum_;

	private final Row schemeStartRow_;

	private final short firstCellNum_;

	private final short lastCellNum_;

	public XLSJSONSchemeParser(Sheet sheet) {
		sheet_ = sheet;

		Iterator<Row> rowIter = sheet.rowIterator();

		schemeEndRowNum_ = ILLEGAL_ROW_NUM;
		// Stops at the first marker, in the order the sheet's row iterator yields rows.
		while (rowIter.hasNext()) {
			Row row = rowIter.next();
			if (row.getRowNum() == COMMENT_ROW_NUM)
				continue;

			if (containsEndMarker(row)) {
				schemeEndRowNum_ = row.getRowNum();
				break;
			}
		}
		
		if (schemeEndRowNum_ == ILLEGAL_ROW_NUM) {
			throw new IllegalStateException("scheme end row marker not found.");
		}

		schemeStartRow_ = sheet.getRow(1); // default second row..

		firstCellNum_ = schemeStartRow_.getFirstCellNum();
		// getLastCellNum is one past the last cell, which is why parseAndGetScheme subtracts one.
		lastCellNum_ = schemeStartRow_.getLastCellNum();
	}

	private boolean containsEndMarker(Row row) {
		Cell cell = row.getCell(0);
		// Only a string cell in column 0 counts as the marker, and the match ignores case.
		return cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING && cell.getStringCellValue().equalsIgnoreCase(SCHEME_END);
	}

	private List<CellRangeAddress> getMergedRegionsInRow(int row) {
		List<CellRangeAddress> mergedRegions = Lists.newArrayList();

		for (int i = 0; i < sheet_.getNumMergedRegions(); i++) {
			CellRangeAddress mergedRegion = sheet_.getMergedRegion(i);

			// Any region whose row span covers this row counts, including regions that start on
			// rows above it.
			if (mergedRegion.getFirstRow() <= row
					&& mergedRegion.getLastRow() >= row)
				mergedRegions.add(mergedRegion);
		}

		return mergedRegions;
	}

	private XLSJSONSchemeNode parse(XLSJSONSchemeNode parent,
			int startRowNum, int startCellNum, int endCellNum) {
		// Both column bounds are inclusive.
		for (int i = startCellNum; i <= endCellNum; ++i) {
			Cell cell = sheet_.getRow(startRowNum).getCell(i);
			if (cell == null)
				continue; // blank cell..

			// Forcing the string type changes the sheet cell itself, so numeric scheme text can be
			// read as a string.
			cell.setCellType(Cell.CELL_TYPE_STRING);
			String arg = cell.getStringCellValue();

			// Blank cells and a lone "^" create no node and leave a gap in the columns.
			if (arg == null || arg.isEmpty() || arg.equalsIgnoreCase("^")) {
				continue;
			}

			XLSJSONSchemeNode curNode = new XLSJSONSchemeNode(sheet_,
					startRowNum, i, arg);

			// process tree..
			if (parent == null) {
				// The first cell found becomes the root, and later cells in this same call become
				// its children.
				parent = curNode;
			} else {
				parent.addChild(curNode);
				// a key node takes the following cell as its only child
				if (curNode.getType() == XLSJSONSchemeNode.Type.KEY) {
					// The next column is consumed here so the outer loop does not read it again as
					// a sibling.
					int nextCellNum = i + 1;
					parse(curNode, startRowNum, nextCellNum, nextCellNum);

					i = nextCellNum;
					
					continue;
				}
			}

			List<CellRangeAddress> mergedRegions = getMergedRegionsInRow(startRowNum);

			if (curNode.isContainer()) {
				// Without a merged region the children span only the container's own column; a
				// container merged over columns 2 to 5 has its children parsed from columns 2 to 5
				// of the next row, and the loop resumes at column 6.
				int endColumnOfRange = i;
				int startColumnOfRange = i;

				// process merged cells..
				Iterator<CellRangeAddress> rangeIter = mergedRegions.iterator();
				
				while (rangeIter.hasNext()) {
					CellRangeAddress range = rangeIter.next();
					if (range.isInRange(startRowNum, i)) {
						startColumnOfRange = range.getFirstColumn();
						endColumnOfRange = range.getLastColumn();
						
						break;
					}
				}

				parse(curNode, startRowNum + 1, startColumnOfRange,
						endColumnOfRange);
				i = endColumnOfRange;
			}
		}

		return parent;
	}

	public XLSJSONScheme parseAndGetScheme() {
		// A null parent lets the first scheme cell become the root.
		XLSJSONSchemeNode rootNode = parse(parent_, schemeStartRow_.getRowNum(),
				firstCellNum_, lastCellNum_ - 1);

		// The data range starts on the row right after the end marker.
		return new XLSJSONScheme(sheet_, 
				rootNode, 
				schemeEndRowNum_ + 1,
				sheet_.getLastRowNum());
	}
}
