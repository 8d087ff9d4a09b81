package com.talneto.mlbbgl.cachewebviewlib;

/** How a cached file is reused. FORCE answers from the disk with no request once the file is there. */
public enum CacheType {
    FORCE
}
