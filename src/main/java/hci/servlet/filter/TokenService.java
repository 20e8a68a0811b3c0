package hci.servlet.filter;

/**
 * Makes a token by hashing the data followed by a salt with the given algorithm.
 */
public interface TokenService {

    public String token(String data, Salt<String> salt, Algorithm algorithm);

    /**
     * The hash algorithms a token can be made with; the key is the MessageDigest name.
     */
    public enum Algorithm {

        /**
         * The key is handed to MessageDigest, so it must be a standard algorithm name spelled
         * exactly.
         */
        SHA256("SHA-256");

        private final String key;

        private Algorithm(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

}
