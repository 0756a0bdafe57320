/*
 * Writes a project-loading script into a JSP page. doStartTag takes the attributes stored by the
 * setters, turns the comma-separated screen list into a List and the draw flag into a boolean, and
 * passes them to the static outputProject. outputProject copies them into a ProjectLoadSettings
 * and writes the script that Project.getLoadScript returns to the page writer.
 */
package com.belvenix.taglib;

import com.belvenix.servlet.Project;
import com.belvenix.servlet.ProjectLoadSettings;
import com.belvenix.util.DataTools;

import java.io.Writer;
import java.util.List;

import javax.servlet.jsp.JspException;

public class LoadProjectTag extends VirtualTag {

    public int doStartTag() throws JspException
    {
        init();

        try {
            if (ID == null)
                throw new JspException("Project ID not set in tag - " +
                                       "unable to proceed.");

            Writer out = pageContext.getOut();
			// getDrawFirstScreen never returns null, because it concatenates the field into a
			// string. An unset attribute yields "null" and the first screen is drawn. Any value
			// Boolean.valueOf reads as false, such as "false" or "no", yields "false" and drawing
			// is skipped.
			boolean drawFirstScreen = (getDrawFirstScreen() == null || !"false".equals(getDrawFirstScreen()));

            List<String> screenNamesList = DataTools.commaSeparatedStringToList(screenNames);
            outputProject(out, ID, currentScreenName, ownerId, locale, shareId, screenNamesList, drawFirstScreen);
        } catch (Throwable e) {
            // Any failure, including a missing ID, is logged here and rethrown as a JspException
            // whose message is the full stack trace.
            log.error("Exception while attempting to process a loadProject tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
        return SKIP_BODY;
    }

    public String ID = null;

    public void setID(String ID) {
        this.ID = ID;
    }
    public String getID() {
        return ID;
    }

    /**
     * name is an alias for ID, so whichever setter runs last decides the project loaded.
     */
    public void setName(String name) {
        this.ID = name;
    }
    public String getName() {
        return ID;
    }

    public String currentScreenName = null;

    public void setCurrentScreenName(String currentScreenName) {
        this.currentScreenName = currentScreenName;
    }
    public String getCurrentScreenName() {
        return currentScreenName;
    }

    public String screenNames = null;

    public void setScreenNames(String screenNames) {
        this.screenNames = screenNames;
    }
    public String getScreenNames() {
        return screenNames;
    }

    public String locale = null;

    public void setLocale(String locale) {
        this.locale = locale;
    }
    public String getLocale() {
        return locale;
    }

    public String ownerId = null;

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
    public String getOwnerId() {
        return ownerId;
    }

    public String shareId = null;

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }
    public String getShareId() {
        return shareId;
    }

    /**
     * Stays null until the attribute is set. The setter maps any string other than a
     * case-insensitive "true" to false.
     */
    public Boolean drawFirstScreen = null;

    public void setDrawFirstScreen(String drawFirstScreen) {
        this.drawFirstScreen = Boolean.valueOf(drawFirstScreen);
    }
    public String getDrawFirstScreen() {
        return ""+drawFirstScreen;
    }

    public static void outputProject(Writer out, String ID, String currentScreenName, String ownerId, String locale, String shareId, List<String> screenNames, Boolean drawFirstScreen) throws Exception
    {
        ProjectLoadSettings settings = new ProjectLoadSettings();
        settings.setCurrentScreenName(currentScreenName);
        settings.setOwnerId(ownerId);
        settings.setLocale(locale);
        settings.setShareId(shareId);
        settings.setScreenNames(screenNames);
        settings.setDrawFirstScreen(drawFirstScreen);
        // The script is built before anything is written, so nothing reaches the page if
        // getLoadScript throws.
        out.write(Project.getLoadScript(ID, settings));
    }
}
