package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.crypto.CryptoUtil;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.HttpUtil;
import com.belvenix.util.SimpleHttpResponse;
import com.belvenix.velocity.Velocity;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jxpath.JXPathContext;
import org.joda.time.DateTime;

/**
 * Extension of BasicDataSource that supports connecting to REST interfaces, including
 * ones that use token-based or JWT authentication.
 */
public class RESTDataSource extends BasicDataSource  {

    private static Logger log = new Logger(RESTDataSource.class.getName());


/**
 * Called when the DataSource is initialized.
 *
 * @param theConfig 	a populated DataSource declaration
 * @param dsRequest 	the dsRequest which triggered the initialization of this DataSource
 */
    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception{
        super.init(theConfig, dsRequest);
    }

    /**
     * Executes a fetch request against the REST service.
     *
     * @param dsRequest the dsRequest
     * @return the DSResponse built by {@link #processRequest(DSRequest)}
     */
    @Override
    public DSResponse executeFetch(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * Executes an update request against the REST service.
     *
     * @param dsRequest the dsRequest
     * @return the DSResponse built by {@link #processRequest(DSRequest)}
     */
    @Override
    public DSResponse executeUpdate(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * Executes an add request against the REST service.
     *
     * @param dsRequest the dsRequest
     * @return the DSResponse built by {@link #processRequest(DSRequest)}
     */
    @Override
    public DSResponse executeAdd(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * Executes a remove request against the REST service.
     *
     * @param dsRequest the dsRequest
     * @return the DSResponse built by {@link #processRequest(DSRequest)}
     */
    @Override
    public DSResponse executeRemove(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * Executes a custom operation request against the REST service.
     *
     * @param dsRequest the dsRequest
     * @return the DSResponse built by {@link #processRequest(DSRequest)}
     */
    @Override
    public DSResponse executeCustom(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    @Override
    public DSResponse executeReplace(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * Executes a download request against the REST service.
     *
     * @param dsRequest the dsRequest
     * @return the DSResponse built by {@link #processRequest(DSRequest)}
     */
    @Override
    public DSResponse executeDownload(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * Auth tokens, cached by the name of the auth dataSource.
     */

    private static ConcurrentHashMap<String, AuthToken> authTokenCache = new ConcurrentHashMap<String, AuthToken>();

    /**
     * Token obtained by fetching from the auth dataSource; renewed when it expires.
     */

    private class AuthToken {
        /**
         * Holds the auth block of the request that first created this token. Later requests naming
         * the same auth dataSource reuse it, even if their own auth block differs.
         */
        DataTypeMap authConfig;
        DateTime expires;
        /**
         * Set by renew when the expires field is -1. Nothing here resets it, so once set,
         * isExpired always returns false.
         */
        boolean neverExpires = false;

        DataTypeMap authRecord;
        // seconds before the actual expiration at which the token is treated as expired
        int renewWindow = 30;
        String authorizationHeader;

        public AuthToken(DataTypeMap authConfig) {
            this.authConfig = authConfig;
            // The renew window defaults to 30 seconds when renewWindow is absent.
            renewWindow = authConfig.getInt("renewWindow",30);

        }

        public DataTypeMap getAuthRecord() {
            return authRecord;
        }

        public String getAuthorizationHeader() throws Exception
        {
            return authorizationHeader;
        }

        public void expire() {
            // Clearing the expiry forces a renew on the next check, unless the token never
            // expires.
            expires = null;
        }

        public boolean isExpired() {
            if (neverExpires) {
                return false;
            }
            if (expires == null) {
                return true;
            }
            // The token counts as expired renewWindow seconds early. With a window of 30, a token
            // expiring in 20 seconds is renewed now instead of being sent near its end.
            return expires.isBefore(DateTime.now().plusSeconds(renewWindow));
        }

        public void renew() throws Exception {
            String authDataSource = authConfig.getString("dataSource");
            if (authDataSource == null) {
                throw new Exception("You must define an auth dataSource");
            }


            // The auth dataSource is fetched with a new DSRequest, and only its data map is kept.
            Map record = new DSRequest(authDataSource, "fetch").execute().getDataMap();

            if (record == null) {
                throw new Exception("Failed to renew token - no valid record in response");
            } else {
                // The record is copied into a synchronized map because every thread using this
                // cached token reads it (a ConcurrentHashMap would refuse its null values).
                authRecord = new DataTypeMap(Collections.synchronizedMap(new HashMap(record)));
                log.warn("received authRecord with fields: " + authRecord.keySet());
            }

            String tokenField = authConfig.getString("tokenField", "access_token");
            String expiresField = authConfig.getString("expiresField", "expires");
            String expiresInField = authConfig.getString("expiresInField", "expires_in");
            String authorizationHeaderField = authConfig.getString("authorizationHeaderField", "authorizationHeader");

            // set the authorization header
            this.authorizationHeader = authRecord.getString(authorizationHeaderField);
            // An explicit header field on the record takes precedence. Only the bearerToken type
            // can build one from tokenField, and every other type fails without it.
            if (this.authorizationHeader == null) {

                String authType = authConfig.getString("type");
                if ("bearerToken".equals(authType)) {

                    String token = authRecord.getString(tokenField);
                    if (token == null) {
                        throw new Exception("Bearer token not found at field: " + tokenField);
                    } else {
                        // For example, a token "abc" becomes "Bearer abc".
                        this.authorizationHeader = "Bearer " + token;
                    }

                } else {
                    throw new Exception("Unable to derive authorizatioHeader - explicit value not present at fieldName: " + authorizationHeaderField);
                }

            } else {
                log.warn("Using explicit authorizationHeader from field: " + authorizationHeaderField);
            }

            // determine date on which to expire

            Long expires = authRecord.getLong(expiresField);
            // An absolute expires field wins over a relative expires_in field. For example, an
            // expires_in of 3600 sets the expiry to one hour from now.
            if (expires == null) {
                Integer expiresIn = authRecord.getInteger(expiresInField);
                if (expiresIn == null) {
                    // Throwing here leaves the expiry unchanged, so the token stays expired and
                    // the next request renews it again.
                    throw new Exception("Unable to find either an " + expiresField + " or " + expiresInField + " field on the response.");
                }
                this.expires = DateTime.now().plusSeconds(expiresIn.intValue());
            } else {
                // -1 marks a token that never expires
                if (expires.longValue() == -1L) {
                    log.info("Accepted a non-expiring token");
                    neverExpires = true;
                } else {
                    // Joda's DateTime(long) reads the value as epoch milliseconds, not seconds.
                    this.expires = new DateTime(expires.longValue());
                }
            }

        }
    }

    /**
     * Resolves the "auth" block of the serverConfig: obtains or renews the cached auth token, builds
     * a JWT if configured, interpolates authRecord and jwt into the serverConfig and adds a default
     * Authorization header where applicable.
     */
    protected DataTypeMap resolveAuth(DataTypeMap serverConfig) throws Exception {

        // With no auth block, the config is returned as is and no interpolation happens.
        DataTypeMap authConfig = serverConfig.getMap("auth");
        if (authConfig == null) {
            return serverConfig;
        }
        AuthToken authToken = null;
        DataTypeMap authRecord = null;
        String authDataSource = authConfig.getString("dataSource");

        if (authDataSource != null) {
            // This is a double-checked insert. The second get under the lock keeps racing threads
            // from creating two tokens for one auth dataSource name.
            authToken = authTokenCache.get(authDataSource);
            if (authToken == null) {
                synchronized (authTokenCache) {

                    authToken = authTokenCache.get(authDataSource);
                    if (authToken == null) {
                        authToken = new AuthToken(authConfig);
                        authTokenCache.put(authDataSource, authToken);
                    }
                }
            }
            if (authToken.isExpired()) {
                // The lock is per token, so concurrent requests trigger a single fetch. The check
                // is repeated because another thread may have renewed the token while this one
                // waited.
                synchronized (authToken) {
                    if (authToken.isExpired()) {
                        authToken.renew();
                    }
                }

            }

            // authRecord stays null when the auth block names no dataSource.
            authRecord = authToken.getAuthRecord();
        }


        String jwt = null;
        DataTypeMap jwtConfig = authConfig.getMap("jwt");
        if (jwtConfig != null) {
            DataTypeMap jwtHeader = jwtConfig.getMap("header");
            DataTypeMap jwtBody = jwtConfig.getMap("body");
            if (jwtBody == null) {
                // "claims" is accepted as another name for the body and is used only when "body"
                // is absent.
                jwtBody = jwtConfig.getMap("claims");
            }

            JwtBuilder jwtBuilder = Jwts.builder();

            if (jwtHeader != null) {
                jwtBuilder.setHeader((Map) jwtHeader);
            }
            if (jwtBody != null) {
                jwtBuilder.setClaims((Map) jwtBody);
            }

            String signature = jwtConfig.getString("signature");
            String algorithm = jwtConfig.getString("algorithm");
            // The JWT is left unsigned unless both signature and algorithm are given.
            if ((signature != null) && (algorithm != null)) {
                // For algorithm names starting with "RS", signature holds a base64-encoded PEM
                // private key. Otherwise its decoded bytes are used directly as the key.
                if (algorithm.startsWith("RS")) {
                    // RS algorithms sign with a PEM-encoded private key
                    PrivateKey privateKey = CryptoUtil.pemToPrivateKey(DataTools.base64DecodeToString(signature));
                    jwtBuilder.signWith(SignatureAlgorithm.forName(algorithm), privateKey);


                } else {
                    jwtBuilder.signWith(SignatureAlgorithm.forName(algorithm), DataTools.base64DecodeToBytes(signature));
                }
            }
            jwt = jwtBuilder.compact();
        }

        // make authRecord and jwt available to velocity expressions in the serverConfig
        serverConfig = (DataTypeMap) deepCloneWithVelocityEval(serverConfig, "jwt/authRecord interpolation", DataTools.buildMap("authRecord", authRecord, "jwt", jwt));

        // Makes sure a headers map exists, so the default Authorization header below has somewhere
        // to go.
        DataTypeMap headers = serverConfig.getMap("headers");
        if (headers == null) {
            headers = new DataTypeMap();
            serverConfig.put("headers", headers);
        }
        // If no explicit header, apply our default - only for authHeader and bearerToken auth types

        if (headers.get("Authorization") == null && authToken != null) {
            // An Authorization header already present in the config is never overwritten. Basic
            // auth does not use this header and is handled in processRequest through username and
            // password.
            String authType = authConfig.getString("type");
            if ("authHeader".equals(authType) || "bearerToken".equals(authType)) {
            headers.put("Authorization",authToken.getAuthorizationHeader());
            }
        }
        return serverConfig;
    }

    /**
     * Actual processor. Builds the HTTP request from the serverConfig and dsRequest, performs it
     * and converts the response into a DSResponse.
     */
    protected DSResponse processRequest(DSRequest dsRequest) throws Exception {
        DataTypeMap serverConfig = getServerConfig(dsRequest);
        if (serverConfig == null) {
            throw new Exception("You must define a serverConfig");
        }
        log.warn("server config keys: " + serverConfig.keySet());

        // resolveAuth may interpolate authRecord and jwt into any value, so all the steps below
        // read the resolved config.
        serverConfig = resolveAuth(serverConfig);
        log.warn("server keys after resolveAuth: " + serverConfig.keySet());

        // determine the http method
        String opType = dsRequest.getOperationType();
        String httpMethod = serverConfig.getString("httpMethod");
        // An explicit httpMethod overrides the mapping. Custom and other operation types fall back
        // to GET.
        if (httpMethod == null) {
            if (isAdd(opType)) {
                httpMethod = "POST";
            } else if (isUpdate(opType)) {
                httpMethod = "PUT";
            } else if (isRemove(opType)) {
                httpMethod = "DELETE";
            } else if (isFetch(opType)) {
                httpMethod = "GET";
            } else {
                httpMethod = "GET";
            }
        }

        // determine the url
        String dataURL = null;


        // The per-operation URL is preferred, and dataURL is the fallback. Operation types not
        // listed here always use dataURL.
        if (isAdd(opType)) {
            dataURL = serverConfig.getString("addURL");
        } else if (isUpdate(opType)) {
            dataURL = serverConfig.getString("updateURL");
        } else if (isRemove(opType)) {
            dataURL = serverConfig.getString("removeURL");
        } else if (isFetch(opType)) {
            dataURL = serverConfig.getString("fetchURL");
        }

        if (dataURL == null) {
            dataURL = serverConfig.getString("dataURL");
        }
        if (dataURL == null) {
            throw new Exception("Can't determine dataURL for operationType: " + opType);
        }

        DataTypeMap opts = new DataTypeMap();

        // The same headers map is placed in opts, so the Content-Type added below reaches the
        // request.
        DataTypeMap headers = serverConfig.getMap("headers", new DataTypeMap());

        opts.put("headers", headers);

        DataTypeMap params = new DataTypeMap();
        opts.put("params", params);

        if (serverConfig.getMap("params") != null) {
            params.putAll(serverConfig.getMap("params"));
        }


        DataTypeMap authConfig = serverConfig.getMap("auth");
        if (authConfig != null) {
            // An auth block without a type counts as basic and sends its username and password.
            String authType = authConfig.getString("type", "basic");
            if ("basic".equals(authType)) {
                opts.put("username", authConfig.getString("username"));
                opts.put("password", authConfig.getString("password"));
            }

        }
        // determine dataFormats and templates

        // dataFormat: json (used as default for requestFormat and responseFormat)
        String dataFormat = serverConfig.getString("dataFormat", "json");
        // With only dataFormat set, or nothing at all, both the request and the response use that
        // format, which defaults to "json".
        String requestFormat = serverConfig.getString("requestFormat", dataFormat);
        String responseFormat = serverConfig.getString("responseFormat", dataFormat);

        String requestTemplate = serverConfig.getString("requestTemplate");

        Object outboundData;


        if (requestTemplate != null) {
            requestTemplate = requestTemplate.trim();


            if (requestFormat.equals("json") || requestFormat.equals("params")) {

                // The template is parsed as a JS literal. The request values are then applied over
                // it by setProperties.
                outboundData = JSTranslater.instance().fromJS(requestTemplate);
            } else {
                throw new Exception("requestFormat: " + requestFormat + " is not supported");
            }

        } else {
            // default to {}
            outboundData = new HashMap();
        }

        // The request values are applied over the template, or over an empty map when no template
        // is set.
        outboundData = setProperties(dsRequest.getValues(), outboundData, dsRequest);

        // Determine how the request needs to be built: as parameters or as a json body


        if ("params".equals(requestFormat)) {
            // send form encoded params
            if (!(outboundData instanceof Map)) {
                throw new Exception("requestFormat: params, but derived source object is of type: " + outboundData.getClass().getName());
            }
            // Outbound values are merged after the config params, so a request value replaces a
            // config param with the same name.
            params.putAll((Map) outboundData);

        } else if (requestFormat.equals("json")) {
            String body = JSTranslater.instance().strictJSONMode().toJS(outboundData);
            log.warn("outbound body:\n" + body);
            opts.put("body", body);

        } else {
            throw new Exception("requestFormat: " + requestFormat + " is not supported");
        }

        // Content-Type is defaulted only for json bodies. An explicit header is kept.
        if ((headers.get("Content-Type") == null) && (requestFormat.equals("json"))) {
            headers.put("Content-Type", "application/json; charset=UTF-8");
        }

        DSResponse dsResponse = new DSResponse(this);
        opts.put("redirectStrategy", serverConfig.getString("redirectStrategy"));
        opts.put("sslTrustStrategy", serverConfig.getString("sslTrustStrategy"));

        // performs the actual call
        SimpleHttpResponse httpResponse = HttpUtil.httpRequest(httpMethod, dataURL, opts);

        // A null response becomes a failed DSResponse with a message as its data, not an
        // exception.
        if (httpResponse == null) {
            log.warn("Server unreachable");
            dsResponse.setFailure();
            dsResponse.setData("Server unreachable");
            return dsResponse;
        }
        String responseBody = httpResponse.getBodyAsString();
        int statusCode = httpResponse.getStatusCode();


        log.warn("HTTP response code: " + httpResponse.getStatusCode());

        log.debug("Raw response body: " + responseBody);

        // On failure, the raw body is returned as the data without being parsed.
        if (httpResponse.isSuccess()) {
            // continue processing the response below
        } else {
            log.warn("HTTP response indicates failure - code: " + statusCode);
            dsResponse.setFailure();
            dsResponse.setData(responseBody);
            return dsResponse;
        }

        if ("json".equals(responseFormat)) {
            Object data = JSTranslater.instance().fromJS(responseBody);
            String recordXPath = serverConfig.getString("recordXPath");

            if (recordXPath != null) {
                JXPathContext context = JXPathContext.newContext(data);

                data = context.getValue(recordXPath);

            }

            String responseTemplate = serverConfig.getString("responseTemplate");
            if (responseTemplate != null) {
                // responseTemplate expects a single map
                if (!(data instanceof Map)) {
                    // accept a collection holding a single map
                    if (data instanceof Collection) {
                        // A one-element collection holding a map is unwrapped. Anything else that
                        // is not a Map fails.
                        if (((Collection) data).size() == 1) {
                            Object firstElement = ((Collection) data).iterator().next();
                            if (firstElement instanceof Map) {
                                data = firstElement;
                            }
                        }
                    }
                    if (!(data instanceof Map)) {
                        throw new Exception("responseTemplate is defined, but response (after recordXPath) is of type: " + (data == null ? null : data.getClass().getName()) + ", but something implementing Map is expected");
                    }
                }

                data = getProperties(data, false, false);

                // Template output is returned as it is produced, without the data filter.
                dsResponse.setBypassDataFilter(true);
                Map velocityContext = Velocity.getStandardContextMap(dsRequest);
                velocityContext.put("dsResponse", dsResponse);
                // The template is evaluated with the standard request context plus dsResponse, which
                // holds the record. It is then parsed and applied over the record.
                dsResponse.setData(data);
                responseTemplate = (String) doVelocityEval(responseTemplate, "responseTemplate", velocityContext);

                Object templateData = null;

                if (responseFormat.equals("json")) {

                    templateData = JSTranslater.instance().fromJS(responseTemplate);
                } else {
                    throw new Exception("responseFormat: " + responseFormat + " is not supported");
                }
                if (templateData != null) {
                    data = DataTools.setProperties((Map) templateData, data);
                }
            }
            if (isFetch(opType)) {
                // A fetch always returns a list, so a single record is wrapped.
                dsResponse.setData(DataTools.makeListIfSingle(data));
            } else {
                dsResponse.setData(data);
            }

            dsResponse.setSuccess();
            return dsResponse;
        } else {
            throw new Exception("responseFormat: " + responseFormat + " is not supported");
        }

    }
}
