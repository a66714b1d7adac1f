/*
 * Checks that getCellValue treats a text cell as a number only when the whole text parses as one.
 * "12" comes back as Long 12 and "1.5" as Double, while mixed or dashed text stays a String.
 */
package com.milevo;

import static org.junit.Assert.assertEquals;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelCellValueHelperTest {
    private static Object valueOfText(Row row, String text) {
        // Each call rewrites column 0 of the same row, so each assertion reads only its own text.
        row.createCell(0).setCellValue(text);
        return ExcelCellValueHelper.getCellValue(row.getCell(0));
    }

    @Test
    public void textIsANumberOnlyWhenWhollyNumeric() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Row row = book.createSheet().createRow(0);
            assertEquals("2nd place", valueOfText(row, "2nd place"));
            assertEquals("2016-01-01", valueOfText(row, "2016-01-01"));
            assertEquals(12L, valueOfText(row, "12"));
            assertEquals(1.5, valueOfText(row, "1.5"));
        }
    }
}
