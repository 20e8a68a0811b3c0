/*
 * Returns a new random UUID string on every get call.
 */
package hci.servlet.filter;

import java.util.UUID;

public class UuidSalt implements Salt<String> {

    @Override
    public String get() {
        return UUID.randomUUID().toString();
    }

}
