/*
 * Carries a code and a message. toString shows code 0 as the bare message and any other code as
 * the message after "ERROR: ", so (1, "x") prints "ERROR: x".
 */
package util;

import java.io.Serializable;

/**
 * What an Accounts business method returns: a result, or a refusal with its code and message.
 */
public class ResultObject implements Serializable {

    private int code;
    private String message;

    public ResultObject(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResultObject(String result) {
        this(0, result);
    }

    public String toString() {
        return code == 0 ? message : "ERROR: " + message;
    }
}
