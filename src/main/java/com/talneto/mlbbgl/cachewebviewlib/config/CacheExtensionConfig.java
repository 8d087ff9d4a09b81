package com.talneto.mlbbgl.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file extensions (of the URL path) that the interceptor keeps on disk. Nothing is cached until
 * it is added here.
 */
public class CacheExtensionConfig {

    private final Set<String> extensions = new HashSet<String>();

    public CacheExtensionConfig addExtension(String extension) {
        if (extension != null) {
            extensions.add(normalize(extension));
        }
        return this;
    }

    public boolean canCache(String extension) {
        return extension != null && extensions.contains(normalize(extension));
    }

    private static String normalize(String extension) {
        String ext = extension.trim().toLowerCase(Locale.ROOT);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext;
    }
}
