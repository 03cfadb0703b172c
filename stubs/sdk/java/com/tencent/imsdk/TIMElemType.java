// Stand-in for the chat SDK's message element types.
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, Sound, File
}
