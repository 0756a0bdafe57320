/*
 * Holds the optional choices a caller passes to Project.getLoadScript. That method copies ownerId,
 * shareId and locale into the project as they are, and uses defaults for the rest when they are
 * null.
 */
package com.belvenix.servlet;

import java.util.List;

/**
 * The settings a project is loaded with (see Project.getLoadScript); unset values are null.
 */
public class ProjectLoadSettings {

    /**
     * When null, the loader picks the first screen loaded, or leaves it null if no screens are
     * loaded.
     */
    private String currentScreenName;
    private String ownerId;
    private String locale;
    private String shareId;
    private List<String> screenNames;
    private Boolean drawFirstScreen;

    public String getCurrentScreenName() { return currentScreenName; }
    public void setCurrentScreenName(String currentScreenName) { this.currentScreenName = currentScreenName; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }

    public String getShareId() { return shareId; }
    public void setShareId(String shareId) { this.shareId = shareId; }

    /** The screens to load; null for all the project's screens. */
    public List<String> getScreenNames() { return screenNames; }
    /**
     * The list is stored as given, not copied.
     */
    public void setScreenNames(List<String> screenNames) { this.screenNames = screenNames; }

    public Boolean getDrawFirstScreen() { return drawFirstScreen; }
    /**
     * Null means true in the load script.
     */
    public void setDrawFirstScreen(Boolean drawFirstScreen) { this.drawFirstScreen = drawFirstScreen; }
}
