package com.belvenix.datasource;

/**
 * Settings for reading records (e.g. XML sent by a client). In restricted XML mode, XML.toDSRecords
 * refuses documents with a DOCTYPE (so no external entities are read).
 */
public class ValidationContext {
    /**
     * Off by default: documents with a DOCTYPE are read unless this is set.
     */
    private boolean restrictedXMLMode = false;

    public void setRestrictedXMLMode(boolean restrictedXMLMode) {
        this.restrictedXMLMode = restrictedXMLMode;
    }

    public boolean isRestrictedXMLMode() {
        return restrictedXMLMode;
    }

    public void freeResources() {
        // Back to the default, so a reused context does not stay restricted.
        restrictedXMLMode = false;
    }
}
