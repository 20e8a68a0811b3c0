package hci.servlet.filter;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(urlPatterns = {"/*"}, filterName = "XsrfFilter", description = "Filter ALL URLs protect against XSRF attacks.")
public class XsrfFilter implements Filter{
  
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String COOKIE_PATH = "/";
    
    static final String X_XSRF_TOKEN_COOKIE_NAME = "XSRF-TOKEN";
    static final String X_XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    static final String X_XSRF_TOKEN_SESSION_KEY = "X-XSRF-SESSION-TOKEN";
    static final String X_XSRF_TOKEN_PARAM_KEY = "xsrfToken";
    static final String PUBLIC_PATHS_CONTEXT_PARAM_NAME = "public-paths";
    
    private static final String PUBLIC_PATHS_CONTEXT_PARAM_SEPARATOR = ",";
    private static final String PUBLIC_PATHS_WILDCARD_TERMINATOR = "*";
    
    FilterConfig filterConfig;
    
    private static String[] guardedMethods = {"POST", "DELETE", "PUT"};
    
    @Inject private TokenService tokenService;
    
    public XsrfFilter() {
        
    }
    
    XsrfFilter(TokenService tokenService) {
        this.tokenService = tokenService;
    }
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse res = (HttpServletResponse)response;
        
        // Pull EITHER from the header or from a request parameter.
        String xsrfTokenHeader = req.getHeader(X_XSRF_TOKEN_HEADER);
        String xsrfTokenReqParam = req.getParameter(X_XSRF_TOKEN_PARAM_KEY);
        
        // Passing false avoids creating a session before the token check, so a request without one
        // is rejected rather than given a new empty session.
        HttpSession session = req.getSession(false);
        
        // Run this logic only for GUARDED methods on PROTECTED paths.
        if (isProtectedPath(req) && isGuardedMethod(req)) {
            
            boolean isSessionNull = session == null;
            boolean hasValidToken = hasValidToken(req, session);
            LOG.debug("Is session null: " + isSessionNull + ", Has token valid: " + hasValidToken);

            // Check if we have a session and a valid token
            if (isSessionNull || !hasValidToken) {
                // NO session or tokens do not match.
                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                
                // log the inbound request.
                LOG.warn(String.format("Possible XSRF attempt. Remote User: %s, Remote Addr: %s, Local IP: %s, Requested URL: %s", 
                    req.getRemoteUser(), req.getRemoteAddr(), req.getLocalAddr(), req.getRequestURL() ));

                // Returning here stops the chain, so the rejected request never reaches the target
                // resource and gets no new cookie.
                return;
            } else {
                LOG.debug(String.format("XSRF-TOKEN is valid: %s", (xsrfTokenHeader != null ? xsrfTokenHeader : xsrfTokenReqParam)));
            }
        }
        
        // Token is good or not required.  Make sure a session exists.
        if (session == null)
            session = req.getSession();

        // Only include an XSRF-Token request attribute and cookie if the request is to a
        // guarded endpoint.  Otherwise the filter is checking each and every requested file
        // on a web page which is unnecessary when checking for xsrf-token validity.
        if (isGuardedMethod(req)) {

            LOG.debug("Guarded request, OK to return XSRF token.");

            // set a cookie and a request attribute with the session's token.

            // Look for session and return the SESSION token.
            String token = getToken(session);

            req.setAttribute(X_XSRF_TOKEN_PARAM_KEY, token);

            Cookie cookie = new Cookie(X_XSRF_TOKEN_COOKIE_NAME, token);
            // Path "/" makes the cookie visible to every page of the host, so client scripts can
            // read it and echo it in the header.
            cookie.setPath(COOKIE_PATH);
            res.addCookie(cookie);

        } else {

            LOG.debug("Excluding XSRF req.attr and cookie from un-guarded request.");
        }
        
        // Continue on with the next item in the filter chain.
        chain.doFilter(req, res); 
    } 

    boolean isProtectedPath(HttpServletRequest req) {
        
        boolean isProtected = true;
        
        // Read from the servlet context init parameters.
        String publicPaths = filterConfig.getServletContext().getInitParameter(PUBLIC_PATHS_CONTEXT_PARAM_NAME);
        
        // If nothing is configured, we assume all paths are protected.
        if (publicPaths != null && !publicPaths.isEmpty() ) {
            List<String> absolutePaths = new ArrayList<>();
            List<String> wildcardPaths = new ArrayList<>();

            publicPathParamParser(publicPaths, absolutePaths, wildcardPaths);

            String reqUri = req.getRequestURI();

            LOG.debug("Checking URI: " + reqUri + " against public-paths: " + publicPaths);
            // Every occurrence of the context path is removed, not only the prefix, so
            // "/app/x/app" under context "/app" becomes "/x".
            isProtected = isProtectedUri(reqUri.replace(req.getContextPath(), ""), absolutePaths, wildcardPaths);
            
            LOG.debug("URI: "+reqUri+" is protected: "+isProtected);
            
        } else {
            LOG.debug("Not public paths configured.  All paths protected.");
        }
        return isProtected;
    }

    @Override
    public void destroy() {
        
    }


    /**
     * Determines if each entry of the public-paths context parameter is an absolute path or a wildcard path.  Stuff 
     * it into the correct datatstructure when found.
     */
    void publicPathParamParser(String publicPathParam, List<String> absolutePublicPaths, List<String> wildcardPublicPaths) {
        // Entries are not trimmed, so "/a, /b" yields " /b", which never matches a URI starting
        // with "/"; an empty entry between two commas becomes an absolute path of "".
        for(String s : publicPathParam.split(PUBLIC_PATHS_CONTEXT_PARAM_SEPARATOR)) {
            if (s.endsWith(PUBLIC_PATHS_WILDCARD_TERMINATOR)) {
                // This is wildcarded request. Add it to the wildcard bucket.
                wildcardPublicPaths.add(s);
            } else {
                absolutePublicPaths.add(s);
            }
        }
    }
    
    /**
     * Determines if a URI in a request is protected by XSRF checks. 
     * 
     * @param requestURI        The URI received by the filter.
     * @param absolutePublicPaths   The configured absolute public paths.
     * @param wildcardPublicPaths   The configured wildcard public paths.
     * @return  True if the URI is to a protected resource, false if it is a public.
     */
    boolean isProtectedUri(String requestURI, List<String> absolutePublicPaths, List<String> wildcardPublicPaths) {
        
        // Iterate the wildcard paths first.  They are less precise.
        for(String wc : wildcardPublicPaths) {
            LOG.debug("Comparing URI: "+requestURI+" to wildcard path: "+wc);
            
            // Strip off the wildcard.
            String matcher = wc.replace(PUBLIC_PATHS_WILDCARD_TERMINATOR, "");
            // A plain prefix test: "/pub*" also makes "/public" and "/pubx" public.
            if(requestURI.startsWith(matcher) ) {
                LOG.debug(">>> URI: "+requestURI+" matched wildcard path: "+wc);
                LOG.debug(">>> URI: "+requestURI+" is public.");
                return false;
            }
        }
        
        LOG.debug("No wildcard matches for request URI: "+requestURI);
        LOG.debug("Comparing URI:"+requestURI+" to absolute paths");
        
        // Exact, case-sensitive match; "/login" does not cover "/login/".
        if(absolutePublicPaths.contains(requestURI)) {
            LOG.debug(">>> URI: "+requestURI+" found in absolute paths");
            LOG.debug(">>> URI: "+requestURI+" is public.");
            return false;
        }
        
        // No matches
        LOG.debug("No public-path matches, request URI: "+requestURI+" is protected.");
        return true;
    }
    
    /**
     * Determines if a request has an xsrf-token and if it's a valid token.  Valid
     * tokens exist on the client in the header or a request parameter and on the server
     * in the session.
     */
    boolean hasValidToken(HttpServletRequest req, HttpSession session) {
        String tokHeader = req.getHeader(X_XSRF_TOKEN_HEADER);
        String tokParam = req.getParameter(X_XSRF_TOKEN_PARAM_KEY);
        String sessTok = null;
 
        if(session != null) {
            sessTok = (String)session.getAttribute(X_XSRF_TOKEN_SESSION_KEY);
        }
        
        // If there is no header token or no request parameter token then this request
        // is dead on arrival.  The client Must provide a token.
        if (tokHeader == null && tokParam == null) {
            
            LOG.debug("Token not valid. Not present in header of request parameter.");
            return false;
        }
        
        // If the string has double quotes around it remove them.
        if (tokHeader != null && tokHeader.startsWith("\"") && tokHeader.endsWith("\"")) {
            tokHeader = tokHeader.substring(1, tokHeader.length()-1);
        }

        // If the string has double quotes around it remove them.
        if (tokParam != null && tokParam.startsWith("\"") && tokParam.endsWith("\"")) {
            tokParam = tokParam.substring(1, tokParam.length()-1);
        }
        

        // When sessTok is null, equals returns false, so a missing session token never validates.
        if( tokHeader != null && tokHeader.equals(sessTok) ) {
            LOG.debug("Token valid. Found in header.");
            return true;
        } else if ( tokParam != null && tokParam.equals(sessTok)) {
            LOG.debug("Taken valid. Found in request parameter.");
            return true;
        }   

        // didn't find a match in the header or as a request parameter so this
        // request is dead on arrival.        
        return false;
    }


    /**
     * Determines if the request was for a guard method, i.e. POST, DELETE, PUT.
     * Basically it's a request to change data.
     */
    boolean isGuardedMethod(HttpServletRequest req) {
        String method = req.getMethod();
        for(String gm : guardedMethods) {
            // Comparison is case-sensitive, so "post" is not guarded; a null method from getMethod
            // would throw here.
            if(method.equals(gm)) {
                LOG.debug(method + " is guarded.");
                return true;
            }
        }
        LOG.debug(method+" is NOT guarded.");
        return false;
    }

    /**
     * Returns the token stored in the session, creating and storing a new one
     * if the session has none yet.
     * 
     * @param session   The HttpSession to get the token from.
     * @return  A salted SHA-256 token, Base64 encoded.
     */
    String getToken(HttpSession session) {
        
        // Session already has a token, return it.
        if(session.getAttribute(X_XSRF_TOKEN_SESSION_KEY) != null) {
            return (String)session.getAttribute(X_XSRF_TOKEN_SESSION_KEY);
        }
        
        // Provision a new nonce/salted token for the session.
        String token = tokenService.token(session.getId(), new UuidSalt(), TokenService.Algorithm.SHA256);
        
        // Store this token in the session for later use.
        session.setAttribute(X_XSRF_TOKEN_SESSION_KEY, token);
        
        return token;
    }
}
