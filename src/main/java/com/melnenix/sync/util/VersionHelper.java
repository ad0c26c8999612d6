package com.melnenix.sync.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tells the version of the library that a class comes from.
 */
public class VersionHelper {

    private VersionHelper() {}

    /**
     * Reads the version from the version.properties resource that ships beside the object's class.
     *
     * @param o an object of a class of the library.
     * @return the library's version.
     * @throws IOException thrown if the resource is missing or cannot be read.
     */
    public static String getVersion(Object o) throws IOException {

        try (InputStream in = o.getClass().getResourceAsStream("version.properties")) {

            if (in == null) {
                throw new IOException("No version.properties beside " + o.getClass().getName());
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        }
    }
}
