package com.calmeto.g3.utils.common;

import com.calmeto.g3.utils.common.datasource.FileLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resource lookup: the class path first, then the working directory and its parent (FileLoader).
 */
public class Resources {

    /**
     * Never null: throws FileNotFoundException when the resource is found nowhere.
     */
    public static InputStream getResourceAsStream(String resource) throws IOException {
        return FileLoader.loadFile(resource);
    }
}
