package com.belvenix.datasource;

/** Settings and state of one validation or XML translation. */
public class ValidationContext {

    /** In restricted XML mode, documents with a DTD (and so external entities) are refused. */
    protected boolean restrictedXMLMode;

    public void setRestrictedXMLMode(boolean restrictedXMLMode) {
        this.restrictedXMLMode = restrictedXMLMode;
    }

    public boolean getRestrictedXMLMode() {
        return restrictedXMLMode;
    }

    public void freeResources() {
    }
}
