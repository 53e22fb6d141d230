// Stand-in for the Zendesk SDK error type (com.zendesk.service); not the real library.
package com.zendesk.service;

public class ErrorResponse {
    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ErrorResponse: " + reason;
    }
}
