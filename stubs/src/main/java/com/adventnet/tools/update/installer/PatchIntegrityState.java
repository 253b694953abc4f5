// Stand-in for outside code that no registry serves: outcome of a ppm signature check.
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState {
    SUCCESS, NOT_SIGNED, UNTRUSTED_CERTIFICATE, BLACKLISTED_CERTIFICATE
}
