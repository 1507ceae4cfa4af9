/*
 * Reason codes for failed requests, with NO_ERROR at ordinal 0; because ordinals are sent, new
 * constants must go at the end so existing values keep their meaning.
 */
package com.cytavex.tools.requests.handlers;

/**
 * Why a request failed; its ordinal travels in HSSError's extra.
 */
public enum RequestErrors {
    NO_ERROR, CANCELLED, REDIRECTION_CANCELLED, HTTP_ERROR_CODE, IO_ERROR, TIMEOUT_ERROR, FILE_IO_ERROR,
    NOT_ENOUGH_SPACE_ERROR, CLIENT_PROTOCOL_ERROR, SERVER_PROTOCOL_ERROR, ILLEGAL_ARGUMENT_ERROR
}
