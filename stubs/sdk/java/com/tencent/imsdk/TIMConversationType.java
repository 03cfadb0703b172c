// Stand-in for the chat SDK's conversation types: one-to-one and group.
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C, Group
}
