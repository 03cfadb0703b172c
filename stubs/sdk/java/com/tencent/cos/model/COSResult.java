// Stand-in for the storage SDK's result: a code (0 on success, the HTTP status on an error
// status, -1 on an I/O error) and a message.
package com.tencent.cos.model;

public class COSResult {

    public int code;
    public String msg;

    public COSResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
