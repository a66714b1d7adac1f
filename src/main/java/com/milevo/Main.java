/*
 * Command-line entry point: prints a license notice, finds spreadsheet files in the working
 * directory, queues them all in one ExcelToJSON and runs it. Hash output is turned on by a
 * "--generate-hash" argument in any letter case.
 */
package com.milevo;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    /**
     * Uses ExcelToJSON's logger name, so these log lines appear under that class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelToJSON.class);

    private static boolean containsGenerateHashArg(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("--generate-hash")) {
                return true;
            }
        }
        return false;
    }

    private static File[] findXLSFilesFrom(String dir) {
        // The returned files keep listFiles' order, and ExcelToJSON processes them in that order,
        // which sets the order of sheets fed into the overall hash.
        File[] files = new File(dir).listFiles();

        return Arrays.stream(files).filter((File file) -> {
            if (!file.isFile()) {
                return false;
            }
            String fileName = file.getName();
            // Substring match: "a.xls", "a.xlsx" and "a.xls.bak" all pass, while names starting
            // with "~$" are skipped.
            if (fileName.contains(".xls") && !fileName.startsWith("~$")) {
                LOGGER.info("{} detected", fileName);
                return true;
            }
            return false;
        }).toArray(File[]::new);
    }

    public static void main(String[] args) throws Exception {
        printsLicenseStringToConsole();

        String currentPath = WorkingPathProvider.CURRENT_PATH.toString();
        LOGGER.info("search .xls* files on {}", currentPath);
        File[] xlsFiles = findXLSFilesFrom(currentPath);


        if (xlsFiles == null || xlsFiles.length == 0) {
            LOGGER.error("cannot found any xls file.");
            // Exits with status 0 even though nothing was converted.
            System.exit(0);
        }
        boolean isEnabledHashFileGen = containsGenerateHashArg(args);

        ExcelToJSON excelToJSON = new ExcelToJSON(isEnabledHashFileGen);
        for (File xlsFile : xlsFiles) {
            excelToJSON.addSource(xlsFile);
        }

        excelToJSON.work();
    }

    private static void printsLicenseStringToConsole() {
        String copyRight = "\nCopyright (c) 2016, developer@mail.example\n" +
                "This program is licensed under a Creative Commons license:\n";
        copyRight += "http://creativecommons.org/licenses/by/2.5/\n\n";

        System.out.println(copyRight);
    }
}
