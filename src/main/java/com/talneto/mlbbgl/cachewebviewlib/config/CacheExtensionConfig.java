package com.talneto.mlbbgl.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Set;

/**
 * The file extensions (of the URL path) that the interceptor keeps on disk. Nothing is cached until
 * it is added here.
 */
public class CacheExtensionConfig {

    private final Set<String> extensions = new HashSet<String>();

    public CacheExtensionConfig addExtension(String extension) {
        extensions.add(extension);
        return this;
    }

    public boolean canCache(String extension) {
        return extensions.contains(extension);
    }
}
