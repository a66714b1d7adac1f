/*
 * Runs Main end to end. Each test writes .xlsx or .xls workbooks into a fresh temporary folder,
 * then starts Main in a child JVM with that folder as working directory and --generate-hash. It
 * then checks the exit code, the merged console output, the JSON files written beside the
 * workbooks and resource_hash.txt. addSheet and valueRows build sheets whose top rows are a scheme
 * of $ markers closed by $scheme_end, with data rows below. save must finish before run, because
 * Main reads the workbooks from disk.
 */
package com.milevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Main in a child JVM, with a folder of workbooks made here as its working directory.
 */
public class MainTest {
    /**
     * Shared mapper, used both to normalise JSON output for comparison and to read the hash file.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Gives each test its own folders, removed after the test, so outputs from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder temp_ = new TemporaryFolder();

    /** Rows of cells: a String starting with "=" is a formula, a Number is numeric, null is no cell. */
    private static void addSheet(Workbook book, String name, Object[][] rows, String... merged) {
        Sheet sheet = book.createSheet(name);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object value = rows[r][c];
                // Numbers are stored as doubles, so 4 becomes 4.0 in the cell, yet the tests
                // expect integral values to come out as 4 in JSON.
                if (value instanceof Number) {
                    row.createCell(c).setCellValue(((Number) value).doubleValue());
                } else if (value != null && value.toString().startsWith("=")) {
                    // The leading "=" is dropped because POI takes the formula text without it,
                    // for example "=2*3" is stored as 2*3.
                    row.createCell(c).setCellFormula(value.toString().substring(1));
                } else if (value != null) {
                    row.createCell(c).setCellValue(value.toString());
                }
            }
        }
        for (String range : merged) {
            // A range such as "A2:E2" merges one marker cell across the columns it spans. For
            // "B4:C4", this is how tags$[] covers two value columns.
            sheet.addMergedRegion(CellRangeAddress.valueOf(range));
        }
    }

    /** A marked array sheet with one $value column. */
    private static Object[][] valueRows(Object... values) {
        // Layout: row 0 is a comment, row 1 makes the root an array, row 2 has the single $value
        // column and row 3 ends the scheme. Data starts at row 4, so valueRows("x") gives five
        // rows.
        Object[][] rows = new Object[4 + values.length][];
        rows[0] = new Object[] {"comment"};
        rows[1] = new Object[] {"$[]"};
        rows[2] = new Object[] {"$value"};
        rows[3] = new Object[] {"$scheme_end"};
        for (int i = 0; i < values.length; i++) {
            rows[4 + i] = new Object[] {values[i]};
        }
        return rows;
    }

    private static void save(Workbook book, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            book.write(out);
        }
        // The workbook is closed only after the stream has written it, so each book is saved once
        // and can't be reused.
        book.close();
    }

    /** Runs Main with --generate-hash in dir; returns its exit code and its output. */
    private static String[] run(File dir, String... options) throws Exception {
        List<String> command = Lists.newArrayList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"));
        // Options go before the main class name so they reach the JVM, not Main. This is how
        // -Dfile.encoding is set.
        command.addAll(Arrays.asList(options));
        command.add(Main.class.getName());
        command.add("--generate-hash");
        // Stderr is merged into stdout so that error messages can be found in the returned output.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so the child cannot block on a full pipe. The
        // result is the exit code at index 0 and the text at index 1.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    private static String compactJson(File file) throws IOException {
        // Parsing and re-serialising removes whitespace differences, so expected strings can be
        // written compactly.
        return MAPPER.writeValueAsString(MAPPER.readValue(file, Object.class));
    }

    @Test
    public void convertsMarkedSheetsFollowingTheirScheme() throws Exception {
        File dir = temp_.newFolder();
        Workbook book = new XSSFWorkbook();
        // The expected items.json has no memo key, so that column is left out. The shield row's
        // empty tag cells give no tags key at all, and the =2*3 formula is expected as 6.
        addSheet(book, "!items", new Object[][] {
                {"items of shop"},
                {"$[]"},
                {"${}"},
                {"name", "tags$[]", null, "memo$^", "total"},
                {null, "$value", "$value"},
                {"$scheme_end"},
                {"sword", "sharp", "long", "not shown", "=2*3"},
                {"shield", null, null, null, 4},
        }, "A2:E2", "A3:E3", "B4:C4");
        // The $key column supplies each entry's name in the root object, and the merged ${} over
        // B3:C3 makes its value an object of hp and atk.
        addSheet(book, "!monsters", new Object[][] {
                {"monsters"},
                {"${}"},
                {"$key", "${}"},
                {null, "hp", "atk"},
                {"$scheme_end"},
                {"slime", 10, 2},
                {"bat", 3, 1},
        }, "A2:C2", "B3:C3");
        // The name has no leading "!", and the test expects no JSON for it. Marked sheets drop the
        // "!" in their output file name.
        addSheet(book, "notes", valueRows("x"));
        save(book, new File(dir, "book.xlsx"));

        String[] result = run(dir);

        // The console output is the failure message, and the expected exit code "0" is compared
        // with the actual one.
        assertEquals(result[1], "0", result[0]);
        assertTrue(result[1], result[1].contains("book.xlsx detected"));
        assertTrue(result[1], result[1].contains("-- sheet(items)"));
        assertEquals("[{\"name\":\"sword\",\"tags\":[\"sharp\",\"long\"],\"total\":6},{\"name\":\"shield\",\"total\":4}]",
                compactJson(new File(dir, "items.json")));
        assertEquals("{\"slime\":{\"hp\":10,\"atk\":2},\"bat\":{\"hp\":3,\"atk\":1}}",
                compactJson(new File(dir, "monsters.json")));
        assertFalse(new File(dir, "notes.json").exists());
    }

    @Test
    public void convertsXlsWorkbooks() throws Exception {
        File dir = temp_.newFolder();
        // HSSFWorkbook writes the older binary .xls format.
        Workbook book = new HSSFWorkbook();
        addSheet(book, "!old", valueRows("x"));
        save(book, new File(dir, "old.xls"));

        String[] result = run(dir);

        assertEquals(result[1], "0", result[0]);
        assertEquals("[\"x\"]", compactJson(new File(dir, "old.json")));
    }

    @Test
    public void hashesMatchTheUtf8FilesWhateverThePlatformCharset() throws Exception {
        File dir = temp_.newFolder();
        Workbook book = new XSSFWorkbook();
        addSheet(book, "!words", valueRows("안녕하세요"));
        addSheet(book, "!names", valueRows("x"));
        save(book, new File(dir, "book.xlsx"));

        // ASCII as the default charset would mangle the Korean text unless the JSON is written and
        // hashed as UTF-8 bytes.
        String[] result = run(dir, "-Dfile.encoding=US-ASCII");

        assertEquals(result[1], "0", result[0]);
        byte[] words = Files.readAllBytes(new File(dir, "words.json").toPath());
        byte[] names = Files.readAllBytes(new File(dir, "names.json").toPath());
        Map<?, ?> hashes = MAPPER.readValue(new File(dir, "resource_hash.txt"), Map.class);
        Map<?, ?> eachTable = (Map<?, ?>) hashes.get("each_table");
        // There is one entry per converted sheet, keyed without the "!".
        assertEquals(2, eachTable.size());
        assertEquals(DigestUtils.md5Hex(words), eachTable.get("words"));
        assertEquals(DigestUtils.md5Hex(names), eachTable.get("names"));
        // The overall hash covers words' bytes followed by names' bytes, in sheet order. For
        // example, 10 and 5 bytes give a 15-byte array: copyOf pads with zeros, then arraycopy
        // fills the tail.
        byte[] all = Arrays.copyOf(words, words.length + names.length);
        System.arraycopy(names, 0, all, words.length, names.length);
        assertEquals(DigestUtils.md5Hex(all), hashes.get("overall"));
    }

    @Test
    public void emptyFolderEndsWithoutError() throws Exception {
        String[] result = run(temp_.newFolder());

        assertEquals(result[1], "0", result[0]);
        // Finding no workbooks counts as success, not failure.
        assertTrue(result[1], result[1].contains("cannot found any xls file."));
    }

    @Test
    public void badSheetsStopTheConversionWithTheirOwnMessage() throws Exception {
        // The cases are paired with messages by index. They cover a missing end marker, a 1/0
        // formula error cell, a root row that is neither array nor map, a named child of an array,
        // an unknown $x type, and a valid sheet that is duplicated.
        Object[][][] sheets = {
                {{"comment"}, {"$[]"}, {"$value"}},
                valueRows("=1/0"),
                {{"comment"}, {"name"}, {"$scheme_end"}},
                {{"comment"}, {"$[]"}, {"name"}, {"$scheme_end"}},
                {{"comment"}, {"a$x"}, {"$scheme_end"}},
                valueRows("x"),
        };
        String[] messages = {
                "scheme end row marker not found.",
                "cell represent error(!t)",
                "Illegal root json node type. must be unnamed map or array",
                "array's child must be unnamed one",
                "unknown type of parser node",
                "'t' duplicated!!!!",
        };
        for (int i = 0; i < sheets.length; i++) {
            File dir = temp_.newFolder();
            Workbook book = new XSSFWorkbook();
            addSheet(book, "!t", sheets[i]);
            save(book, new File(dir, "a.xlsx"));
            // The duplicate case writes the same "!t" sheet into a second workbook, so two files
            // produce the same table name.
            if (messages[i].contains("duplicated")) {
                book = new XSSFWorkbook();
                addSheet(book, "!t", sheets[i]);
                save(book, new File(dir, "b.xlsx"));
            }

            String[] result = run(dir);

            // Every bad sheet must give a non-zero exit code and print its own message.
            assertFalse(result[1], result[0].equals("0"));
            assertTrue(result[1], result[1].contains(messages[i]));
        }
    }
}
