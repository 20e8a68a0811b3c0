/*
 * Hashes data followed by the salt's value with the digest named by algorithm.key() and returns
 * the hash Base64-encoded. If that digest or UTF-8 is unavailable, it logs the error and
 * Base64-encodes the plain concatenation instead.
 */
package hci.servlet.filter;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenServiceImpl implements TokenService {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    @Override
    public String token(String data, Salt<String> salt, Algorithm algorithm) {
        String token;

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm.key());
            byte[] hash = md.digest((data+salt.get()).getBytes("UTF-8"));
            token = Base64.getEncoder().encodeToString(hash);
        } catch(NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // For whatever reason if we can't make a hash, just return a concat string.
            LOG.error("Error creating token, falling back to concantenation.", e);
            // This calls salt.get() again, so a per-call salt such as UuidSalt yields a new value
            // here. The no-arg getBytes() uses the platform default charset.
            token = Base64.getEncoder().encodeToString((data+salt.get()).getBytes());
        }

        return token;
    }

}
