/*
 * Immutable alert record: a code, a title and a message, set once and then only read.
 */
package com.pelnobex.campusm.object;

public class Alert {
    private final String code, title, message;

    public Alert(String code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    public String getCode() { return code; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
}
