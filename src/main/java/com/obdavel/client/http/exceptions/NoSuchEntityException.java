/*
 * APIException subtype; its constructor passes status code and reason straight through.
 */
package com.obdavel.client.http.exceptions;

public class NoSuchEntityException extends APIException {
    public NoSuchEntityException(int statusCode, String reason) {
        super(statusCode, reason);
    }
}
