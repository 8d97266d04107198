// Stand-in for Hyphenate IM's EMMessageBody: the content of an EMMessage.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
