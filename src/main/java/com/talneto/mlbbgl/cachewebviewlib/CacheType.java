package com.talneto.mlbbgl.cachewebviewlib;

/**
 * How a cached file is reused. FORCE answers from the disk with no request once the file is there;
 * NORMAL asks the server again (a conditional request) and answers from the disk only when the
 * server says the file has not changed.
 */
public enum CacheType {
    NORMAL, FORCE
}
