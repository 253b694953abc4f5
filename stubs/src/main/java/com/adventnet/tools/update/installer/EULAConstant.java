// Stand-in for outside code that no registry serves: code and message of a ppm's EULA.
package com.adventnet.tools.update.installer;

public class EULAConstant {
    private final String code;
    private final String message;

    EULAConstant(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
