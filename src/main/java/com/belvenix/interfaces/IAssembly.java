package com.belvenix.interfaces;

/**
 * Builds assembled files on request. Each returns the path of the assembled file in the cache.
 */
public interface IAssembly {

    /** null if virtualPath is not a registered assembly */
    String assembleFile(String virtualPath) throws Exception;

    /** type is "xmlFile" (a webRoot-relative path) or "ds", "app", "ui" (an ID) */
    String assembleVirtualComponent(String type, String name) throws Exception;
}
