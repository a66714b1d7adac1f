/*
 * Turns every queued workbook file into JSON files. work() opens the files in the order they were
 * added. For each sheet whose name starts with "!", it builds a scheme and the JSON text, then
 * writes it through the dumper as "<name>.json", relative to the working directory. With hashing
 * on, each sheet's JSON also goes to the shared JsonMD5HashGenerator, and after all workbooks
 * "resource_hash.txt" is written from it. Sheet names, once the marker is removed, must be unique
 * across all workbooks of a run.
 */
package com.milevo;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelToJSON {
    private static final String AUTO_GEN_MARKER = "!";
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelToJSON.class);
    private Set<File> xlsFiles_ = Sets.newLinkedHashSet();
    /**
     * Keeps the names already written, across workbooks and across work() calls; a repeated name
     * raises RuntimeException and ends the run.
     */
    private Set<String> completedSheetNames_ = Sets.newLinkedHashSet();
    private boolean isEnabledHashFileGen_ = false;
    private StringFileDumper stringFileDumper_ = new StringFileDumper.DefaultImpl();

    public ExcelToJSON(boolean isEnabledHashFileGen) {
        isEnabledHashFileGen_ = isEnabledHashFileGen;
    }

    private void dumpToJson(Workbook workbook) throws IOException, NoSuchAlgorithmException {
        try {
            for (Sheet sheet : workbook) {
                if (!sheet.getSheetName().startsWith(AUTO_GEN_MARKER)) {
                    continue;
                }

                // replace drops every "!", not only the leading one, so "!item!list" becomes
                // "itemlist".
                String sheetNameWithoutMarker = sheet.getSheetName().replace(AUTO_GEN_MARKER, "");
                if (completedSheetNames_.contains(sheetNameWithoutMarker)) {
                    throw new RuntimeException(String.format("'%s' duplicated!!!!", sheetNameWithoutMarker));
                }

                LOGGER.info("-- sheet({})", sheetNameWithoutMarker);
                completedSheetNames_.add(sheetNameWithoutMarker);

                String json = makeJsonStringFromSheet(sheet);

                if (isEnabledHashFileGen_) {
                    // The hash is taken over the exact string that the next line writes.
                    JsonMD5HashGenerator.getInstance().putAndStoreMD5hash(sheetNameWithoutMarker, json);
                }
                stringFileDumper_.dump(sheetNameWithoutMarker + ".json", json);
            }

        } finally {
            // Closing in finally releases the workbook even when a duplicate name or a generation
            // error stops the loop.
            workbook.close();
        }
    }

    private String makeJsonStringFromSheet(Sheet sheet) throws IOException {
        XLSJSONScheme scheme = new XLSJSONSchemeParser(sheet).parseAndGetScheme();
        XLSJSONGenerator generator = new XLSJSONGenerator(scheme);
        return generator.generate();
    }

    private Workbook openWorkBook(File file) throws IOException, InvalidFormatException {
        FileInputStream fis = new FileInputStream(file);
        // The stream is not closed if the workbook constructor throws.
        // The factory reads both formats: .xls as HSSF, .xlsx and .xlsm as XSSF.
        Workbook workbook = WorkbookFactory.create(fis);
        // WorkbookFactory.create(InputStream) reads the whole stream, so closing it here leaves
        // the returned workbook usable.
        fis.close();
        return workbook;
    }

    public void addSource(File file) {
        xlsFiles_.add(file);
    }

    public void work() throws Exception {
        for (File sourceFile : xlsFiles_) {
            Workbook workbook = openWorkBook(sourceFile);
            LOGGER.info("- workbook({}) detected.", sourceFile.getName());
            dumpToJson(workbook);
        }

        if (isEnabledHashFileGen_) {
            stringFileDumper_.dump("resource_hash.txt", JsonMD5HashGenerator.getInstance().toJsonString());
        }
    }
}
