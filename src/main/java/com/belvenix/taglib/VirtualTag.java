package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the tags that write component definitions into a page. With virtualize="true" a tag
 * writes, instead of the definitions, a script tag loading the file the IAssembly implementation
 * assembles for each of them in its cache under webRoot, where the web app serves it.
 */
public abstract class VirtualTag extends TagSupport {

    /**
     * Stays null until init runs.
     */
    protected Logger log;

    public boolean virtualize = false;

    public void setVirtualize(String virtualize) {
        // Only "true", ignoring case, turns virtualization on.
        this.virtualize = Boolean.valueOf(virtualize);
    }

    /** Called first by every doStartTag. */
    protected void init() throws JspException {
        // The logger is made once per tag instance and kept when the container reuses the tag.
        if (log == null) log = new Logger(getClass().getName());
    }

    /**
     * Writes a script tag for the virtual component of that kind ("ds", "app", "ui" or "xmlFile")
     * for each of the comma-separated IDs.
     */
    protected int virtualizeTag(String kind, String ID) throws Exception {
        String webRoot = Config.getGlobal().getPath("webRoot");
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // IDs are trimmed, as in LoadDSTag.outputJS, and each gets its own script tag in list
        // order.
        for (String id : ID.split(",")) {
            IAssembly assembly = (IAssembly) InterfaceProvider.load("IAssembly");
            String path = assembly.assembleVirtualComponent(kind, id.trim());
            // For example, webRoot "/srv/app" and path "/srv/app/cache/a.js" give "/cache/a.js".
            // The context path is then put in front. A path outside webRoot is used whole.
            if (path.startsWith(webRoot)) path = path.substring(webRoot.length());
            pageContext.getOut().write("<script src=\"" + request.getContextPath() + path + "\"></script>\n");
        }
        return SKIP_BODY;
    }
}
