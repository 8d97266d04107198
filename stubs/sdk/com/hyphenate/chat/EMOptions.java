// Stand-in for Hyphenate IM's EMOptions (in-process IM, see EMClient).
package com.hyphenate.chat;

public class EMOptions {
    private boolean acceptInvitationAlways = true;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public boolean getAcceptInvitationAlways() {
        return acceptInvitationAlways;
    }

    /**
     * The value is ignored in this stub; in Hyphenate IM it turns automatic login on start on or
     * off.
     */
    public void setAutoLogin(boolean autoLogin) {
    }
}
