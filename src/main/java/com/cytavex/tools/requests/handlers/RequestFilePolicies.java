/*
 * Two-way choice between continuing an existing target file and replacing it.
 */
package com.cytavex.tools.requests.handlers;

/**
 * What a request does with a target file that already exists.
 */
public enum RequestFilePolicies {
    RESUME, OVERRIDE
}
