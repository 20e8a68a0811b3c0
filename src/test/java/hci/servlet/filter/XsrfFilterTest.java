/*
 * Drives XsrfFilter with Mockito mocks and checks which requests reach the FilterChain and which
 * get a 403. POST, PUT and DELETE must carry the session's token unless their path is public,
 * while GET passes freely. Each test builds the filter through init, a request stub and a
 * map-backed session, then asserts through assertPasses or assertRefused.
 */
package hci.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class XsrfFilterTest {

    /**
     * Holds '+', '/' and '=', so matching is checked on a token with those characters;
     * sessionWithToken stores it.
     */
    private static final String SESSION_TOKEN = "session+token/=";

    @Test
    public void guardedMethodWithoutSessionOrTokenIsRefused() throws Exception {
        XsrfFilter filter = filter(null);
        // Each guarded method is refused both with no session and with a session whose token
        // differs from the header.
        for (String method : new String[] {"POST", "PUT", "DELETE"}) {
            assertRefused(filter, request(method, "/items", null));

            HttpServletRequest wrongToken = request(method, "/items", sessionWithToken());
            when(wrongToken.getHeader(XsrfFilter.X_XSRF_TOKEN_HEADER)).thenReturn("other");
            assertRefused(filter, wrongToken);
        }
    }

    @Test
    public void sessionTokenInHeaderOrParameterPasses() throws Exception {
        XsrfFilter filter = filter(null);
        // The token passes both bare and wrapped in double quotes, whether sent as the header or
        // as the request parameter.
        for (String token : new String[] {SESSION_TOKEN, "\"" + SESSION_TOKEN + "\""}) {
            HttpServletRequest header = request("POST", "/items", sessionWithToken());
            when(header.getHeader(XsrfFilter.X_XSRF_TOKEN_HEADER)).thenReturn(token);
            assertPasses(filter, header);

            HttpServletRequest param = request("PUT", "/items", sessionWithToken());
            when(param.getParameter(XsrfFilter.X_XSRF_TOKEN_PARAM_KEY)).thenReturn(token);
            assertPasses(filter, param);
        }
    }

    @Test
    public void getPassesWithoutTokenAndIsGivenNoCookie() throws Exception {
        HttpServletResponse res = assertPasses(filter(null), request("GET", "/items", null));
        // A GET neither needs a token nor is given the token cookie.
        verify(res, never()).addCookie(any());
    }

    @Test
    public void passingGuardedRequestIsGivenTheSessionToken() throws Exception {
        XsrfFilter filter = filter("/login");
        HttpSession session = session();
        HttpServletRequest first = request("POST", "/login", null);
        // getSession(false) still gives null while getSession() returns a fresh session, so the
        // token can only land in a session the filter creates.
        when(first.getSession()).thenReturn(session);
        HttpServletRequest later = request("POST", "/login", session);

        Cookie cookie = cookie(assertPasses(filter, first));
        // The token stored in the session must equal the cookie value and the request attribute
        // set under the parameter key.
        String token = (String) session.getAttribute(XsrfFilter.X_XSRF_TOKEN_SESSION_KEY);
        assertEquals(XsrfFilter.X_XSRF_TOKEN_COOKIE_NAME, cookie.getName());
        assertEquals("/", cookie.getPath());
        assertEquals(token, cookie.getValue());
        verify(first).setAttribute(XsrfFilter.X_XSRF_TOKEN_PARAM_KEY, token);

        // A second request on the same session is given the same token, not a new one.
        assertEquals(token, cookie(assertPasses(filter, later)).getValue());
        verify(later).setAttribute(XsrfFilter.X_XSRF_TOKEN_PARAM_KEY, token);
    }

    @Test
    public void publicPathsAreExemptFromTheGuard() throws Exception {
        XsrfFilter filter = filter("/login,/pub/*");
        assertPasses(filter, request("POST", "/login", session()));
        assertPasses(filter, request("POST", "/pub/a/b", session()));
        // The context path is cut from the URI before matching, so /app/login counts as /login.
        HttpServletRequest underContext = request("POST", "/app/login", session());
        when(underContext.getContextPath()).thenReturn("/app");
        assertPasses(filter, underContext);
        assertRefused(filter, request("POST", "/login/x", session()));
        assertRefused(filter, request("POST", "/items", session()));

        // With no public paths configured, /login is guarded like any other path.
        assertRefused(filter(null), request("POST", "/login", session()));
    }

    private static XsrfFilter filter(String publicPaths) throws Exception {
        // The filter reads public paths from this init parameter through its FilterConfig, so init
        // must run before doFilter.
        ServletContext context = mock(ServletContext.class);
        when(context.getInitParameter(XsrfFilter.PUBLIC_PATHS_CONTEXT_PARAM_NAME)).thenReturn(publicPaths);
        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(context);
        XsrfFilter filter = new XsrfFilter(new TokenServiceImpl());
        filter.init(config);
        return filter;
    }

    private static HttpServletRequest request(String method, String uri, HttpSession session) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn(method);
        when(req.getRequestURI()).thenReturn(uri);
        when(req.getContextPath()).thenReturn("");
        // Both getSession forms return the given session; null stands for a request with no
        // session.
        when(req.getSession(false)).thenReturn(session);
        when(req.getSession()).thenReturn(session);
        return req;
    }

    private static HttpSession session() {
        HttpSession session = mock(HttpSession.class);
        Map<String, Object> attributes = new HashMap<>();
        when(session.getId()).thenReturn("session-id");
        // Attributes live in a real map, so a token the filter sets can be read back by the filter
        // and by assertions.
        when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        return session;
    }

    private static HttpSession sessionWithToken() {
        HttpSession session = session();
        session.setAttribute(XsrfFilter.X_XSRF_TOKEN_SESSION_KEY, SESSION_TOKEN);
        return session;
    }

    private static HttpServletResponse assertPasses(XsrfFilter filter, HttpServletRequest req) throws Exception {
        HttpServletResponse res = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(req, res, chain);
        // Passing means no 403 and the chain called with this exact request and response; the
        // response is returned for cookie checks.
        verify(res, never()).sendError(HttpServletResponse.SC_FORBIDDEN);
        verify(chain).doFilter(req, res);
        return res;
    }

    private static void assertRefused(XsrfFilter filter, HttpServletRequest req) throws Exception {
        HttpServletResponse res = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(req, res, chain);
        // Refusal means a 403 and the chain never called.
        verify(res).sendError(HttpServletResponse.SC_FORBIDDEN);
        verify(chain, never()).doFilter(any(), any());
    }

    private static Cookie cookie(HttpServletResponse res) {
        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        // verify with no count expects exactly one addCookie call and fails otherwise.
        verify(res).addCookie(cookie.capture());
        return cookie.getValue();
    }
}
