/*
 * Servlet filter that guards requests with a pluggable authenticator: init resolves the
 * authenticator from configuration and prepares the rule list, and _doFilter handles each request
 * in a fixed order. It first processes any submitted credentials under a login-attempt limit, then
 * serves the favicon, max-attempts, logout and login pages directly, and only then matches the
 * path against the regex rules to decide whether it is blocked, public or private. Private paths
 * without a user are redirected to the login page after the original target is remembered, and
 * role-restricted paths are checked against the user's roles. Per-user state such as the user,
 * attempt counter, initial target and pending callback is read and written only through the
 * authenticator, keyed by the request context.
 */
package com.belvenix.auth;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.servlet.URIRegexFilter;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.StringReader;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter extends URIRegexFilter {

    /**
     * Compared with the request path to detect the login page; the special value NONE makes failed
     * or missing logins answer with 401 instead of a redirect.
     */
    public String loginPage = "/isomorphic/login/iscAuth/login.html";
    public void setLoginPage(String value) {
        this.loginPage = value;
    }

    public String logoutPage = "/isomorphic/login/iscAuth/logout.html";
    public void setLogoutPage(String value) {
        this.logoutPage = value;
    }

    public String maxLoginAttemptsExceededPage = "/isomorphic/login/iscAuth/maxLoginAttemptsExceeded.html";
    public void setMaxLoginAttemptsExceededPage(String value) {
        this.maxLoginAttemptsExceededPage = value;
    }

    public String defaultLoginRedirect = "/";
    public void setDefaultLoginRedirect(String value) {
        this.defaultLoginRedirect = value;
    }

    public String initialTargetParam = "initialTarget";
    public void setInitialTargetParam(String value) {
        this.initialTargetParam = value;
    }

    /**
     * A negative value means no limit on login attempts, and a positive value caps failed
     * attempts. The setter parses a string, so a non-numeric value throws NumberFormatException.
     */
    public int maxTries = -1;
    public void setMaxTries(String value) {
        this.maxTries = Integer.valueOf(value).intValue();
    }

    /**
     * Passed to the authenticator on every request; init falls back to the filter name when this
     * is unset.
     */
    public String realm;
    public void setRealm(String value) {
        this.realm = value;
    }

    /**
     * When both username and password are given and no authenticator parameter is set, init
     * switches to the simpleConfig authenticator and copies these values into it.
     */
    public String username;
    public void setUsername(String value) { this.username=value; }
    public String password;
    public void setPassword(String value) { this.password=value; }

    /**
     * Holders of this role pass every role-restricted rule; if unset when setAuthenticator runs,
     * it is read from authenticator.<name>.superUserRole.
     */
    public String superuserRole;
    public void setSuperUserRole(String value) { this.superuserRole=value; }

    /**
     * When non-null, this static list replaces the authenticator's per-user roles in the role
     * check of _doFilter.
     */
    public List<String> roles;
    public void setRoles(String value) {
        if (value==null) {
            this.roles = null;
        }
        setRoles(DataTools.commaSeparatedStringToList(value));
    }
    public void setRoles(List<String> roles) {
        this.roles=roles;
    }

    protected IAuthenticator authenticator = null;
    protected String authenticatorName = null;
    protected Logger log;
    /**
     * Resolves the implementor class name from the authenticator.<name> config entry, then builds
     * the instance from the same entry; a missing entry or unloadable class throws with a message
     * naming the entry.
     */
    public void setAuthenticator(String value) throws Exception {
        this.authenticatorName = value;
        String authenticatorImpl = config.getString("authenticator."+authenticatorName);
        if (authenticatorImpl == null) {
            throw new Exception("Can't find config block for authenticator: "+
                                 authenticatorName + " - looking for authenticator."+
                                 authenticatorName+" block in server.properties");
        }
        try {
            // Loading the class first yields a specific error for a missing implementor before
            // getClassInstance is asked to build it.
            Reflection.classForName(authenticatorImpl);
        } catch (ClassNotFoundException e) {
            throw new Exception("authenticator."+authenticatorName+" defines: "+
                                 authenticatorImpl+" as its implementor, but no such class exists in the runtime (class.forName())");
        }
        this.authenticator = (IAuthenticator)config.getClassInstance("authenticator."+authenticatorName);


        if (superuserRole==null) {
            this.superuserRole = config.getString("authenticator."+authenticatorName+".superUserRole", null);
        }
    }

    /**
     * Taken from the global authentication switch when the filter object is created; when false,
     * init returns early and every request goes straight down the chain.
     */
    protected boolean enabled = Authentication.enabled;

    protected String filterName;

    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        // username and password given without an authenticator: use the simpleConfig authenticator
        if (username!=null && password!=null && ServletTools.servletOrFilterParametersToMap(filterConfig).get("authenticator")==null) {
            try {
                setAuthenticator("simpleConfig");
            } catch (Exception e) {
                new Logger(this.getClass().getName()).error("can't auto-initialize simpleConfig authenticator - check your configuration", e);
                throw new ServletException(e.toString());
            }
        }
        // Explicit filter parameters override what ConfigAuthenticator holds; each value is copied
        // only when it was given.
        if (authenticator instanceof ConfigAuthenticator) {
            if (username!=null) {
                ((ConfigAuthenticator)authenticator).username=username;
            }
            if (password!=null) {
                ((ConfigAuthenticator)authenticator).password = password;
            }
            if (roles!=null) {
                ((ConfigAuthenticator)authenticator).roles = roles;
            }
        }
        // by default, the realm is the filter name, so distinct filters do not share auth state
        if (realm==null) realm=filterConfig.getFilterName();
        // now that we know the full filter name, configure for logging
        log = new Logger(this.getClass().getName(), filterConfig.getFilterName()+"("+authenticatorName+", realm: "+realm+")");
        try {
            if (!enabled) {
                log.warn("AuthenticationFilter present in web.xml, but authentication globally disabled in config via " +
                    "authentication.enabled: false.  Not initializing, will allow all requests without any checks.");
                return;
            }


            // Default action of match means everything not covered by a rule is private
            if (defaultAction==null) setDefaultAction("match");

            // With no rules, only the default action of match applies, so every path outside the
            // special pages is private.
            if (rules == null) {
                // If 'rules' is not set, then by default, all requests are considered private.
                log.info("No rules file defined, treating all intercepted resources as private");
            } else {
                // always add a rule for the login success marker page
                try {
                    // Inserted at index 0 so this rule sits ahead of all configured rules.
                    rules.add(0, new RegexRule("match:^/isomorphic/login/loginSuccessMarker.html", "authFilter default"));
                } catch (Exception e) {
                    log.error("Error initializing known good regex rule", e);
                }
            }

        } catch (Exception e) {
            log.error("Failed to initialize AuthenticationFilter.", e);
            // Any setup failure is rethrown as ServletException so the container sees the filter
            // fail to start.
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Per-request flow; each branch that fully answers the request returns, and the finally block
     * completes the response in every case.
     */
    public void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Headers are applied before the enabled check, so even pass-through requests receive
        // them.
        applyResponseHeaders(response);

        RequestContext context = null;
        boolean pushedLogContext = false;
        try {
            // do nothing if not enabled
            if (!enabled) {
                chain.doFilter(request, response);
                return;
            }

            // mark the request as having authentication enabled
            request.setAttribute("_isc_authenticationEnabled", new Boolean(true));

            context = RequestContext.instance(servletContext, request, response);
            // A session is created if absent, since the authenticator keeps its per-user state in
            // it.
            context.session = request.getSession(true); // valid session required
            // Exposes this filter's authenticator to later code handling the same request.
            context.request.setAttribute(Authentication.authenticatorKey, authenticator);

            authenticator.setRealm(context, realm);

            String comparePath = ServletTools.getInitialRequestURI(request);

            // initial target may be supplied on the loginPage, e.g.
            // someLoginPage?initialTarget=/foo
            // In these cases, set the initialTarget immediately so it'll be used if login is successful
            String initialTarget = context.request.getQueryParameter(initialTargetParam);
            // A query target must be a plain path on this server; anything else is dropped before
            // it can reach a redirect.
            if (initialTarget != null && !isLocalPath(initialTarget)) {
                log.warn("Ignoring " + initialTargetParam + " that is not a path on this server");
                initialTarget = null;
            }
            // A target is stored only when given on the login page itself, so a later successful
            // login from that page returns there.
            if (comparePath.equals(loginPage) && initialTarget != null) {
                authenticator.setInitialTarget(context, initialTarget);
            }

            // if none specified in URL, use the initial target stored by the authenticator
            if (initialTarget == null) initialTarget = authenticator.getInitialTarget(context);


            // handle a login attempt
            if (authenticator.containsCredentials(context)) {
                // when limiting max tries, authenticate if we're not over our limit
                // (or we're not limiting)
                int loginCounter = authenticator.getLoginCounter(context);
                // Example: maxTries 3 with a stored count of 2 allows this attempt; with maxTries
                // -1 every attempt is allowed. With maxTries 0 neither side holds, so credentials
                // are not checked and the request continues below.
                if ( (maxTries > 0 && loginCounter < maxTries) || maxTries < 0 ) {

                    Principal user = authenticator.authenticate(context);

                    if (user != null) {
                        // On success the user is stored and the request is not redirected unless
                        // it was for the login page, so credentials sent with any other path still
                        // reach that path.
                        authenticator.setUser(context, user);
                        log.info("Authentication attempt succeeded");

                        // clear any login attempt state
                        authenticator.setLoginCounter(context, 0);
                        // Clearing the stored target and the loginRedirect cookie keeps them from
                        // steering a later login.
                        authenticator.setInitialTarget(context, null);
                        ServletTools.clearCookie("loginRedirect", context, loginPage, null);

                        // if the login page itself was requested, redirect to the initial target
                        if (comparePath.equals(loginPage) ) {

                            // Order of preference is the query or stored target, then
                            // defaultLoginRedirect adjusted for the context path.
                            if (initialTarget == null) initialTarget = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                            log.debug("Sending to initial target: "+initialTarget);
                            response.sendRedirect(initialTarget);
                            return;
                        }


                    } else {
                        // increment max tries counter
                        if (maxTries > 0) {
                            // Counted only when a limit exists, so the unlimited mode never grows
                            // the counter. With maxTries 3 and a count of 2, a failure stores 3
                            // and the check below redirects.
                            authenticator.setLoginCounter(context, ++loginCounter);
                        }
                        log.info("Authentication failed, try # "+loginCounter);
                        // if no login page to redirect to, send a 401
                        if ("NONE".equals(loginPage)) {
                            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            return;
                        }
                    }
                }
                // handle any case where the login maxTries limit is exceeded
                if (maxTries > 0 && loginCounter >= maxTries) {
                    // Also reached without an authentication attempt when the stored count already
                    // meets the limit.
                    log.debug("Attempt to authenticate, but maxTries ("+this.maxTries+") has been reached");
                    maxLoginsExceeded(context, comparePath);
                    return;

                }
            }


            // These special paths are handled before the rules, so no rule can block or protect
            // them.
            if (comparePath.equals("/favicon.ico")) {
                // pass through browser calls for favicon.ico which are not under a specific context
                chain.doFilter(request, response);
                return;
            } else if (comparePath.equals(maxLoginAttemptsExceededPage)) {
                // No-cache headers keep browsers from serving a cached copy of these
                // state-dependent pages.
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            } else if (comparePath.equals(logoutPage)) {
                // Log out
                Principal user = authenticator.getUser(context);
                if (user != null) {
                    log.debug("Logging out (uid: "+user.getName()+")");
                    // The logout happens before the chain runs, so the logout page renders for a
                    // signed-out user.
                    authenticator.logout(context);
                }
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            } else if (comparePath.equals(loginPage)) {
                // The login page is always reachable; a redirect target is computed only for the
                // cookie below.
                String loginRedirect = authenticator.getInitialTarget(context);
                if (loginRedirect == null) {
                    loginRedirect = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                }
                // we are on the login page, but we did not attempt to login, set any redirect in a cookie as well.
                String currentRedirect = ServletTools.getCookieValue("loginRedirect", context.request);
                // An existing cookie is kept, so the first recorded redirect wins.
                if (currentRedirect == null) {
                    ServletTools.setCookie(context, "loginRedirect", loginRedirect, loginPage);
                }
                // wrap the login page so the stored javascript callback is delivered to the browser
                if (authenticator.getInitialTargetJsCallback(context) !=null) {
                    // A stored JavaScript callback wraps the login page output in an iframe prefix
                    // and postfix.
                    RPCManager.writeIframePrefix(response.getWriter(), null, context, authenticator.getInitialTargetJsCallback(context));
                }
                chain.doFilter(request, response);
                if (authenticator.getInitialTargetJsCallback(context) !=null) {
                    RPCManager.writeIframePostfix(response.getWriter());
                    // Cleared after delivery so the callback is sent once.
                    authenticator.setInitialTargetJsCallback(context, null);
                }
                return;
            }

            // Rule actions may carry a role list, e.g. match;admin,editor gives action match and
            // requiresRoles [admin, editor].
            RegexRule matchedRule = applyRules(comparePath);
            String action = matchedRule.getAction();
            List<String> requiresRoles = null;
            if (action.contains(";")) {
                // action;role1,role2,...
                List<String> actionDecode = DataTools.simpleSplit(action, ";");
                action=actionDecode.get(0);
                requiresRoles = DataTools.simpleSplit(actionDecode.get(1),",");
            }

            // if explicity blocked,
            if ("block".equals(action)) {
                // Blocked paths answer 404 rather than 403.
                context.response.sendError(HttpServletResponse.SC_NOT_FOUND);
                log.warn("DENIED access to blocked resource: "+comparePath+" (matched by rule: "+matchedRule.toString()+")");
                return;
            }

            // A null user id means no authenticated user for this realm.
            Object userId = authenticator.getUserId(context);
            if (userId==null && !"match".equals(action)) {
                // possible IDACall case
                String referrer = request.getHeader("referer");
                String origin = request.getHeader("origin");
                if (referrer!=null && origin!=null && referrer.startsWith(origin)) {
                    String referrerPath = referrer.substring(origin.length());
                    RegexRule referrerMatchedRule = applyRules(referrerPath);
                    String referrerAction = referrerMatchedRule.getAction();
                    // Only the action part matters here, so any role list is discarded.
                    if (referrerAction.contains(";")) {
                        // strip the role list
                        List<String> actionDecode = DataTools.simpleSplit(referrerAction, ";");
                        referrerAction=actionDecode.get(0);
                    }
                    if ("match".equals(referrerAction)) {
                        log.info("Unauthenticated access from protected referrer - forcing auth on to present relogin (assuming i.e. IDACall case)");
                        action = "match";
                    }
                }
            }

            // if explicitly private,
            if ("match".equals(action)) {
                // and not currently authenticated, redirect to login page
                if (userId == null) {
                    context.setNoCacheHeaders();
                    // With no login page and no credentials, the client gets 401 instead of a
                    // redirect.
                    if ("NONE".equals(loginPage) && !authenticator.containsCredentials(context)) {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    int loginCounter = authenticator.getLoginCounter(context);
                    // Users already at the attempt limit go to the max-attempts page rather than
                    // the login page.
                    if (maxTries > 0 && loginCounter >= maxTries) {
                        maxLoginsExceeded(context, comparePath);
                        return;
                    } else {
                        // Remembers the requested path and query so a successful login from the
                        // login page returns there.
                        authenticator.setInitialTarget(context, getInitialTarget(context));

                        // an unauthenticated transaction may carry a callback; keep it in the
                        // authenticator so it can be delivered with the login page
                        if (context.request.isMultipart()) {
                            // Only multipart requests are inspected, through their string
                            // parameters, for a _transaction value.
                            Map reqProps = context.request.getStringParams();
                            String transactionXML = (String)reqProps.get("_transaction");
                            if (transactionXML!=null) {
                                ValidationContext vc = new ValidationContext();
                                // The transaction XML is parsed with restricted mode on, and the
                                // validation context is freed once the record is read.
                                vc.setRestrictedXMLMode(true);
                                Object transaction = XML.toDSRecords(new StringReader(transactionXML), vc);
                                vc.freeResources();
                                // The parsed transaction is cast to a Map, and its jscallback
                                // entry, possibly null, is stored for the login page branch.
                                authenticator.setInitialTargetJsCallback(context, (String)((Map)transaction).get("jscallback"));
                            }
                        }
                        // The login page path is adjusted for the context path before redirecting.
                        response.sendRedirect(ServletTools.adjustForContextPath(loginPage, request));
                        String why = "not authenticated for realm: " + realm;
                        log.debug("REDIRECTING user to login page: " + loginPage + " for access to private resource: " +
                            comparePath + " (" + why + ")");
                        return;
                    }
                }
                else if (requiresRoles != null) {
                    boolean isAuthorized = false;
                    // check by role
                    List<String> userRoles;
                    // Static roles from filter config take precedence over the authenticator's
                    // per-user lookup.
                    if (roles!=null) {
                        // static config
                        userRoles = roles;
                    } else {
                        userRoles = authenticator.getUserRoles(context);
                    }
                    // If the user is a super-user, they automatically have access
                    if (superuserRole!=null && userRoles.contains(superuserRole)) {
                        isAuthorized = true;
                        // Or, if you have included the pseudo-role "devenv" in the allowed roles and the
                        // devenv config setting is true....
                    } else if (requiresRoles.contains("devenv") && config.getBoolean("devenv", false)) {
                        isAuthorized = true;

                        // Or, if any of the required roles is in the current user role set.
                    } else {
                        // One matching role suffices; the required roles are alternatives, not all
                        // required.
                        for (String requiresRole : requiresRoles) {
                            if (userRoles.contains(requiresRole)) {
                                isAuthorized = true;
                                break;
                            }
                        }
                    }
                    if (! isAuthorized){
                        log.warn("DENIED access to resource: "+comparePath+" (matched by rule: "+matchedRule.toString()+") user does not have required role. Required role(s): "+requiresRoles+
                                ", User role(s): "+userRoles);
                        // An authenticated user lacking roles gets 403, unlike unauthenticated
                        // users, who are redirected.
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
                // Skipped when the attribute is already set, so the user log context is pushed at
                // most once per request.
                if (request.getAttribute("isc_auth_uid") == null) {
                    // The returned flag records whether a context was pushed, so the finally block
                    // pops only what was pushed here.
                    pushedLogContext = Logger.pushUniqueContext("user: "+userId.toString());
                    request.setAttribute("isc_auth_uid", userId);
                }
                if (log.isDebugEnabled()) log.debug("ALLOWED authenticated access (uid: "+userId.toString()+
                                ") to private resource: "+comparePath);

                // otherwise allow request to pass through for later processing
            } else {
                if (log.isDebugEnabled()) {
                  log.debug("ALLOWED access to public "+"resource: "+comparePath+" (matched by rule: "+
                            matchedRule.toString()+")");
                }
            }

            // wrap the request so the user's identity is available further down the chain
            ISCHttpServletRequest wrappedRequest = new ISCHttpServletRequest(request);
            // Downstream code sees the authenticated principal through the wrapped request.
            wrappedRequest.setPrincipalContext(context, authenticator);
            // Called for both public and authorized private requests, just before the chain runs.
            authenticator.track(context);
            chain.doFilter(wrappedRequest, response);

        } catch (final ServletException se) {
            // Servlet and IO exceptions pass through unchanged; other exceptions are logged with a
            // stack trace and replaced below by a generic ServletException.
            throw se;
        } catch (final IOException ioe) {
            throw ioe;
        } catch (AuthenticatorHandledResponse ahr) {
            // the authenticator has already written the response
        } catch (final Exception e) {
            log.error("Caught exception in doFilter() - for URI: " + request.getRequestURI() + "\n" +
                DataTools.getStackTrace(e));
            throw new ServletException("Auth failure - see server logs for details");
        } finally {

            // Popped in finally so an exception cannot leave the user context on the logger.
            if (pushedLogContext) Logger.popContext();

            if (context!=null) {
                try {
                    // Completion and flushing failures are swallowed so they cannot mask the
                    // outcome of the request.
                    context.completeResponse();
                } catch (Exception e) {
                }
                try {
                    response.flushBuffer();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean isLocalPath(String target) {
        if (!target.startsWith("/") || target.startsWith("//") || target.startsWith("/\\")) return false;
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }

    /**
     * Joins the request path and query with a question mark, e.g. /app/main.jsp and a=1 give
     * /app/main.jsp?a=1.
     */
    private String getInitialTarget(RequestContext context) {
        String queryString = context.request.getQueryString();
        String initialTarget = context.requestPath;
        if (queryString!=null && queryString.length()>0) {
            if (!queryString.startsWith("?")) initialTarget += "?";
            initialTarget += queryString;
        }
        return initialTarget;
    }

    /** Redirects to the maxLoginsExceeded page. */
    private void maxLoginsExceeded(RequestContext context, String comparePath) throws Exception {
        // The limit is exposed as a request attribute alongside the redirect.
        context.request.setAttribute("isc.TOO_MANY_LOGIN_ATTEMPTS", new Integer(maxTries));
        String maxTriesURL = maxLoginAttemptsExceededPage;
        // A null max-attempts page falls back to the login page.
        if (maxTriesURL == null) {
            log.warn("maxTries is set, but maxLoginAttemptsExceededPage is not defined, defaulting to loginPage");
            maxTriesURL = loginPage;
        }
        log.debug("REDIRECTING user to: " + maxTriesURL + " for access to private resource: " +
                  comparePath + " (user exceeded maximum login attempts limit of " + maxTries + ")");

        context.response.sendRedirect(ServletTools.adjustForContextPath(maxTriesURL, context.request));
    }


}
