/*
 * Checks that TokenServiceImpl gives one fixed token for fixed data and salt, and different tokens
 * when each call gets its own UuidSalt.
 */
package hci.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TokenServiceImplTest {

    private final TokenService tokenService = new TokenServiceImpl();

    @Test
    public void tokenIsBase64OfSha256OverDataThenSalt() {
        // The expected value is pinned, so any change in how data and salt are joined, hashed or
        // encoded fails this test.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=",
            tokenService.token("ab", () -> "c", TokenService.Algorithm.SHA256));
    }

    @Test
    public void uuidSaltMakesEachTokenDifferent() {
        assertNotEquals(tokenService.token("id", new UuidSalt(), TokenService.Algorithm.SHA256),
            tokenService.token("id", new UuidSalt(), TokenService.Algorithm.SHA256));
    }
}
