/*
 * APIException subtype; its constructor passes status code and reason straight through.
 */
package com.obdavel.client.http.exceptions;

public class NotAuthorizedException extends APIException {
    public NotAuthorizedException(int statusCode, String reason) {
        super(statusCode, reason);
    }
}
