// Stand-in for Hyphenate IM's HyphenateException (in-process IM, see chat/EMContactManager).
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    /**
     * errorCode is dropped in this stub; Hyphenate's exception keeps it for getErrorCode.
     */
    public HyphenateException(int errorCode, String desc) {
        super(desc);
    }
}
