/*
 * Exposes the user.dir system property, read once when the class loads, as a Path.
 */
package com.milevo;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 현재 작업 경로 (user.dir)
 * */
public class WorkingPathProvider {
    public static final Path CURRENT_PATH = Paths.get(System.getProperty("user.dir"));
}
