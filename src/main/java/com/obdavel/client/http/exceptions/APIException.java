package com.obdavel.client.http.exceptions;

/**
 * An error answer of the API: its HTTP status code and reason make up the message.
 */
public class APIException extends Exception {
    public APIException(int statusCode, String reason) {
        super(statusCode + " " + reason);
    }
}
