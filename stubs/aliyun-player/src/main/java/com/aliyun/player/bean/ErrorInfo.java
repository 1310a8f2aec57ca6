/*
 * Stand-in for the Aliyun player's ErrorInfo and ErrorCode (see stubs/aliyun-player/pom.xml): a
 * playback error with its code and message.
 */
package com.aliyun.player.bean;

public class ErrorInfo {
    public enum ErrorCode {
        ERROR_UNKNOWN(-1);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final ErrorCode code;
    private final String msg;

    public ErrorInfo(ErrorCode code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
