package com.belvenix.servlet;

import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.LRUMap;

/**
 * Filter that finds the first rule whose regex matches the initial request URI plus query string,
 * then blocks the request with a 404 or passes it down the chain. Configured response headers are
 * put on every response before any rule runs.
 */
public class URIRegexFilter extends BaseFilter {
    /**
     * uriCache - provides a cache of requestURI to Ruling actions.
     */
    public boolean useURICache = true;

    public void setUseURICache(String v) {
        // Boolean.valueOf gives true only for "true", ignoring case, so any other value, including
        // a typo, turns the cache off.
        useURICache = Boolean.valueOf(v);
    }

    /**
     * Read only when init builds the cache. LRUMap throws IllegalArgumentException for a size
     * below one.
     */
    public int uriCacheSize = 4096;

    protected Map uriCache;

    public void setUriCacheSize(String v) {
        // Integer.valueOf throws NumberFormatException on a non-numeric value.
        uriCacheSize = Integer.valueOf(v);
    }

    /**
     * default action for requests that don't match any of the defined rules.
     * The action "block" sends a 404, "ignore" passes the request down the
     * filter chain, and any other action is treated as "match".
     */
    public String defaultAction = null;
    protected RegexRule defaultRule = null;

    public void setDefaultAction(String v) {
        defaultAction = v;
        try {
            defaultRule = new RegexRule(v + ":/.*/", "defaultAction");
        } catch (Exception e) {
            log.error("Error initializing known good regex rule", e);
        }
    }

    /**
     * Lets you set HTTP response headers directly in web.xml.  The
     * setResponseHeaders parameter specifies a list of headers to be set in the response, 
     * one per line, with each line being colon separated name-value.  For example:
     * <P>
     * <pre>
     * &lt;init-param&gt;
     *   &lt;param-name&gt;setResponseHeaders&lt;/param-name&gt;
     *   &lt;param-value&gt;
     *     Strict-Transport-Security: max-age=15768000
     *     X-Frame-Options: SAMEORIGIN
     *     X-Content-Type-Options: nosniff
     *     X-XSS-Protection: 1; mode=block
     *     Pragma: no-cache
     *     Cache-Control: no-cache, no-store
     *   &lt;/param-value&gt;
     * &lt;/init-param&gt;
     * </pre>
     * <P>
     * Each value set will be set, replacing any header previously set.
     * To add to prior headers of the same name rather than replacing, see addResponseHeaders.
     *
     */
    public String webXmlSetResponseHeaders;
    public LinkedHashMap<String,String> setResponseHeaders;
    
    public void setSetResponseHeaders(String v) { webXmlSetResponseHeaders=v; }

    /**
     * Lets you add HTTP response headers directly in web.xml.  The
     * addResponseHeaders parameter specifies a list of headers to be added in the response, 
     * one per line, with each line being colon separated name-values.  For example:
     * <P>
     * <pre>
     * &lt;init-param&gt;
     *   &lt;param-name&gt;addResponseHeaders&lt;/param-name&gt;
     *   &lt;param-value&gt;
     *     Cache-Control: no-cache
     *     Cache-Control: no-store
     *   &lt;/param-value&gt;
     * &lt;/init-param&gt;
     * </pre>
     * <P>
     * Each value set will be set, adding to any header previously set of the same name.
     * To replace prior headers of the same name rather than adding, see setResponseHeaders.
     *
     */

    public String webXmlAddResponseHeaders;
    public LinkedHashMap<String,String> addResponseHeaders;
    
    public void setAddResponseHeaders(String v) { webXmlAddResponseHeaders=v; }

    /**
     * Path of a file containing rules, as an alternative to defining rules
     * directly in web.xml (see
     * {@link com.belvenix.servlet.URIRegexFilter#setRules URIRegexFilter.rules}).  The file is 
     * assumed to be relative to webRoot.
     * The file should contain one rule per line. The rules are compared to the requestURI 
     * in the order of occurrence within the file, and are appended to any rules
     * defined in the rules param.
     */
    public String rulesFile;

    public void setRulesFile(String v) {
        rulesFile= v;
    }

    /**
     * Regular expression rules for determining access to any
     * matching URI based on the matched rule.  The first rule which matches, in the order 
     * they appear in the rules attribute, is applied.  If no rule matches, the defaultAction
     * is applied.
     * The value is expected to be one or more rules on one or more lines, with each rule taking
     * the form of an action and regular expression pattern separated by a colon, e.g.
     * <pre>
     * &lt;init-param&gt;
     * 	&lt;param-name&gt;rules&lt;/param-name&gt;
     * 	&lt;param-value&gt;
     *		block:/.*\.exe/
     *		match:/images\/[^\.]+\.jpg/
     *		block:/.*\.jpg/
     *	 &lt;/param-value&gt;
     * 	&lt;/init-param&gt;
     * </pre>
     * <p>
     * Rules are compared to the initial request URI, including the query string.
     *
     * <h5><u> The Regular Expression (regex) Rule Action</u></h5>
     *
     * <ul>
     * <li><b>block</b> - the request fails with a 404 error.
     * <li><b>ignore</b> - the request is sent down the filter chain for further actions.
     * <li><b>match</b> - the request is sent down the filter chain.  Any other action,
     * such as allow, is treated as match.
     * </ul>
     */
    public String webXmlRules;

    public void setRules(String v) {
        webXmlRules = v;
    }

    protected List rules;

    public void init(FilterConfig fc) throws ServletException {
        super.init(fc);

        // if no action is set, defaultAction will be either MATCH or IGNORE:
        // MATCH if no rules are configured, IGNORE otherwise.
        try {
            // This branch runs only when setDefaultAction was never called. defaultRule has to end
            // up set, because applyRules can return it and matchedRule calls getAction on it with
            // no null check. In this class ignore and match both continue the chain, so the choice
            // only matters to subclasses that override one of them.
            if (defaultRule == null && defaultAction == null) {
                if (webXmlRules == null && rulesFile == null)
                    setDefaultAction("match");
                else
                    setDefaultAction("ignore");
            }
        } catch (Exception e) {
            log.error("Error initializing known good regex rule", e);
        }

        if (webXmlSetResponseHeaders != null) {
            Iterator i = DataTools.simpleSplit(webXmlSetResponseHeaders, "\n").iterator();
            while (i.hasNext()) {
                String responseHeader = (String)i.next();
                responseHeader = responseHeader.trim();
                // Lines of zero or one character after trimming are skipped, such as the blank
                // lines an indented param value leaves.
                if (responseHeader.length() > 1) {
                    // if header is not valid, warn, skip
                    String[] responseHeaderSplit = responseHeader.split(":",2);
                    // Only the first colon splits the line, so colons inside the value are kept.
                    // For example, "X: a:b" gives name "X" and value "a:b". A line with no colon
                    // is logged and skipped.
                    if (responseHeaderSplit.length != 2) {
                        log.warn("Unable to parse responseHeader set in web.xml: " +
                                 responseHeader);
                        continue;
                    } else {
                        // The map is created lazily, so it stays null when no line parses, and
                        // applyResponseHeaders checks for that. A repeated name replaces the
                        // earlier value but keeps its first position.
                        if (setResponseHeaders == null) setResponseHeaders=new LinkedHashMap<>();
                        String headerName = responseHeaderSplit[0].trim();
                        String headerValue = responseHeaderSplit[1].trim();
                        log.info("Initializing responseHeader " + headerName + ": " +
                                 headerValue);
                        setResponseHeaders.put(headerName, headerValue);
                    }
                }
            }
        }

        // Parsed the same way as setResponseHeaders. This map also stays null if no line parses.
        if (webXmlAddResponseHeaders != null) {
            Iterator i = DataTools.simpleSplit(webXmlAddResponseHeaders, "\n").iterator();
            while (i.hasNext()) {
                String responseHeader = (String)i.next();
                responseHeader = responseHeader.trim();
                if (responseHeader.length() > 1) {
                    // if header is not valid, warn, skip
                    String[] responseHeaderSplit = responseHeader.split(":",2);
                    if (responseHeaderSplit.length != 2) {
                        log.warn("Unable to parse responseHeader set in web.xml: " +
                                 responseHeader);
                        continue;
                    } else {
                        if (addResponseHeaders == null) addResponseHeaders=new LinkedHashMap<>();
                        String headerName = responseHeaderSplit[0].trim();
                        String headerValue = responseHeaderSplit[1].trim();
                        log.info("Initializing responseHeader " + headerName + ": " +
                                 headerValue);
                        addResponseHeaders.put(headerName, headerValue);
                    }
                }
            }
        }

        // add rules from web.xml, if any
        if (webXmlRules != null) {
            // split on newlines
            Iterator i = DataTools.simpleSplit(webXmlRules, "\n").iterator();
            while (i.hasNext()) {

                String rule = (String)i.next();
                rule = rule.trim();
                // Blank and one-character lines are skipped. A rule that RegexRule rejects is
                // logged and dropped, and the remaining rules keep their relative order, which is
                // the first-match order.
                if (rule.length() > 1) {
                    try {
                        if (rules == null) rules = new ArrayList();
                        rules.add(new RegexRule(rule, "rules init-param in web.xml"));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }
            
        // add rules from rulesFile, if any
        if (rulesFile != null) {
            if (webXmlRules != null) {
                log.warn("Both the rules and rulesFile params are " +
                         "defined in web.xml. Rules defined in the "+
                         "rulesFile: " + rulesFile +
                         " will be appended to those defined in " +
                         "the rules param in web.xml");
            }
            // webRoot is joined directly to this path, so a relative name gets a leading slash.
            // For example, "rules.txt" becomes webRoot + "/rules.txt". The field itself is
            // changed, so later log messages show the slashed form.
            if (!rulesFile.startsWith("/")) {
                rulesFile = "/" + rulesFile;
            }
            List rulesFromFile = null;
            try {
                rulesFromFile = DataStructCache.
                    getSingleList(webRoot + rulesFile);
            } catch (Exception e) {
                // A read failure leaves rulesFromFile null, so only rules from web.xml remain, if
                // any. The default action was already set to "ignore" because rulesFile is set.
                log.error("Failed to parse rules file: " +
                          webRoot + rulesFile);
            }
            if (rulesFromFile != null) {
                Iterator i = rulesFromFile.iterator();
                while (i.hasNext()) {
                    String rule = (String)i.next();
                    try {
                        // File rules come after the web.xml rules, so a web.xml rule wins when
                        // both match.
                        if (rules == null) rules = new ArrayList();
                        rules.add(new RegexRule(rule, "rulesFile: " + rulesFile));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }

        // With no rules, applyRules returns defaultRule directly and never touches uriCache, which
        // stays null.
        if (rules == null) useURICache = false;

        if (useURICache) {
            // LRUMap is not synchronized and reorders its entries even on get, so it is wrapped
            // because concurrent requests share this filter.
            uriCache = Collections.synchronizedMap(new LRUMap(uriCacheSize));
            log.info("URI Cache enabled - max size: " + uriCacheSize +
                    " entries");
        }
    }

    public void _doFilter(ServletRequest req, ServletResponse res, 
                                FilterChain chain)
        throws ServletException, java.io.IOException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;

        // Headers are applied before the rules run, so requests that are later blocked get them
        // too.
        applyResponseHeaders(response);
        
        // comparePath is the path we'll compare to the patterns
        // in the rules we're considering.  It should contain the
        // full path to the resource, including the query parameters
        
        // We use the Initial Request URI so that calls to server
        // that include servlet forwards still resolve to the URI
        // requested
        String comparePath = ServletTools.getInitialRequestURI(request);
        // For example, "/app/a.jpg" with query "x=1" gives "/app/a.jpg?x=1". Rule patterns and
        // cache keys both include the query part.
        String queryString = request.getQueryString();
        
        if (queryString != null)
            comparePath += "?" + queryString;

        RegexRule matchedRule =  applyRules(comparePath);
        matchedRule(matchedRule, req, res, chain);
    }

    /**
     * Set headers go first and added headers second, so an added header with the same name is
     * appended after the value set here.
     */
    public void applyResponseHeaders(HttpServletResponse response) throws ServletException, java.io.IOException {
        
        if (setResponseHeaders != null) {
            for (String headerName : setResponseHeaders.keySet()) {
                response.setHeader(headerName, setResponseHeaders.get(headerName));
            }
        }

        if (addResponseHeaders != null) {
            for (String headerName : addResponseHeaders.keySet()) {
                response.addHeader(headerName, addResponseHeaders.get(headerName));
            }
        }
        
    }

    /**
     * Returns the first matching rule in list order, or defaultRule when nothing matches or no
     * rules are configured. Every result, including the default, is cached per comparePath, so
     * each distinct query string takes its own cache entry.
     */
    public RegexRule applyRules(String comparePath) {
        RegexRule matchedRule = null;
        if (rules != null) {
            // quick shortcut on cache hit to avoid re-applying every rule
            if (useURICache) matchedRule = (RegexRule)uriCache.get(comparePath);
            if (matchedRule == null) {
                Iterator i = rules.iterator();
                while (i.hasNext()) {
                    RegexRule rule = (RegexRule)i.next();
                    boolean match = false;
                    try {
                        // A rule whose match throws counts as no match. With the cache on, that
                        // outcome is cached too, so the rule is not tried again for the same path.
                        match = rule.match(comparePath);
                    } catch (Exception e) {                        
                        log.warn("Syntax error in rule: " + rule.toString()
                                    + " [" + e.getMessage() + "]"
                                    + " - ignoring rule.");
                    }
                    
                    if (match) {
                        matchedRule = rule;
                        break;
                    }
                }

                // if no match was made, use the default
                if (matchedRule == null) matchedRule = defaultRule;

                if (useURICache) uriCache.put(comparePath, matchedRule);
                return matchedRule;
            }
        } else {
            matchedRule = defaultRule;
        }
        return matchedRule;
    }

    public void matchedRule(RegexRule rule, ServletRequest req,
                            ServletResponse res, FilterChain chain)
        throws ServletException, java.io.IOException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        // comparePath is rebuilt here only for the block log message.
        String comparePath = ServletTools.getInitialRequestURI(request);
        String queryString = request.getQueryString();

        if (queryString != null)
            comparePath +="?"+ queryString;
        
        // Action names are compared case-sensitively, so "Block" falls through to match.
        if (rule.getAction().equals("block")) {
            log.info("Access to URI " + comparePath + " BLOCKED by rule:" +
                        rule.toString());
            block(rule, req, res, chain);
        } else if (rule.getAction().equals("ignore")) {
            ignore(rule, req, res, chain);
        } else {
            // any other action, including allow, is treated as match
            match(rule, req, res, chain);
        }
    }

    /**
     * The overloads that take a rule only forward. A subclass can override them to act on the
     * specific rule that matched.
     */
    public void block(RegexRule rule, ServletRequest req,
                            ServletResponse res, FilterChain chain)
        throws ServletException, java.io.IOException
    {
        // The chain is not called, so no later filter or servlet sees a blocked request.
        block(req, res, chain);
    }

    // blocked requests just get a 404
    public void block(ServletRequest req, ServletResponse res, 
                                FilterChain chain)
        throws ServletException, java.io.IOException
    {
        ((HttpServletResponse)res).sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void match(RegexRule rule, ServletRequest req,
                        ServletResponse res, FilterChain chain)
        throws ServletException, java.io.IOException
    {
        match(req,res,chain);
    }

    public void match(ServletRequest req, ServletResponse res, 
                                FilterChain chain)
        throws ServletException, java.io.IOException
    {
        chain.doFilter(req, res);
    }

    public void ignore(RegexRule rule, ServletRequest req,
                        ServletResponse res, FilterChain chain)
        throws ServletException, java.io.IOException
    {
        ignore(req,res,chain);
    }

    public void ignore(ServletRequest req, ServletResponse res, 
                                FilterChain chain)
        throws ServletException, java.io.IOException
    {
        // Behaves the same as match in this class.
        chain.doFilter(req, res);
    }
}
