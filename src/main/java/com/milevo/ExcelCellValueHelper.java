/*
 * Converts one spreadsheet cell into a plain Java value for the JSON generator. A formula cell is
 * first evaluated in place with an evaluator cached per workbook, and then the cell type picks the
 * result. Text that parses fully as a number becomes a Number, numeric cells become BigDecimal and
 * booleans stay Boolean. A null cell, a blank cell or empty text gives null, and an error cell is
 * logged and raises IllegalStateException.
 */
package com.milevo;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelCellValueHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelCellValueHelper.class);
    /**
     * Holds one evaluator per workbook, created at the first formula cell met and reused for each
     * later one from that workbook; the map is static, so every caller shares it.
     */
    private static Map<Workbook, FormulaEvaluator> wbFormulaEvaluatorMap_ = Maps.newHashMap();

    public static Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }

        if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
            // 수식 계산을 위한 evaluator 생성
            FormulaEvaluator evaluator;
            Workbook workbook = cell.getRow().getSheet().getWorkbook();
            if (wbFormulaEvaluatorMap_.containsKey(workbook)) {
                evaluator = wbFormulaEvaluatorMap_.get(workbook);
            } else {
                evaluator = cell.getRow().getSheet()
                        .getWorkbook().getCreationHelper()
                        .createFormulaEvaluator();

                wbFormulaEvaluatorMap_.put(workbook, evaluator);
            }
            // evaluateInCell replaces the formula with its result in the loaded workbook, so the
            // switch below sees the result's type instead of FORMULA.
            evaluator.evaluateInCell(cell);
        }

        Object cellVal = null;
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                cellVal = cell.getStringCellValue();
                if (cellVal == null || ((String) cellVal).isEmpty()) {
                    return null;
                }
                // Numeric-looking text becomes a Number in the default locale's format; text
                // that does not parse as a number as a whole is returned as a String.
                ParsePosition position = new ParsePosition(0);
                Number number = NumberFormat.getInstance().parse((String) cellVal, position);
                // In an English locale, "12" parses to the end and gives Long 12 and "1.5" gives
                // Double 1.5. "12abc" stops at index 2 of 5 and "abc" stops at 0, so both come
                // back as the original String.
                if (position.getIndex() != ((String) cellVal).length()) {
                    return cellVal;
                }
                cellVal = number;
                break;
            case Cell.CELL_TYPE_NUMERIC:
                cellVal = new BigDecimal(cell.getNumericCellValue());
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                cellVal = cell.getBooleanCellValue();
                break;
            case Cell.CELL_TYPE_FORMULA:
                throw new UnsupportedOperationException("formula not supported");
            case Cell.CELL_TYPE_BLANK:
                cellVal = null;
                break;

            case Cell.CELL_TYPE_ERROR:
                String errorMsg = String.format("cell represent error(%s) - %s",
                        cell.getSheet().getSheetName(), cell);

                LOGGER.error("{}", errorMsg);
                throw new IllegalStateException(errorMsg);

            default:
                throw new UnsupportedOperationException("unknown cell type");
        }

        return cellVal;
    }
}
