/*
 * Writes a whole string to a named file. The default implementation encodes it as UTF-8, replaces
 * any existing file, resolves relative names against the working directory and rethrows I/O
 * failures as UncheckedIOException.
 */
package com.milevo;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

interface StringFileDumper {
    void dump(String fileName, String string);


    class DefaultImpl implements StringFileDumper {
        @Override
        public void dump(String fileName, String string) {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"))) {
                writer.write(string);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
