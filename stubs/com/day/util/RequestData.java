/*
 * Small stand-in for the outside class com.day.util.RequestData: only the
 * members that the sources call.
 */
package com.day.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives access to the parameters of a request.
 */
public class RequestData {

    private final HttpServletRequest request;

    public RequestData(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @param name parameter name
     * @return the parameter value, or null if the request lacks it
     */
    public String getParameter(String name) {
        return request.getParameter(name);
    }

    /**
     * @param name parameter name
     * @param defaultValue the value to give if the request lacks the parameter
     * @return the parameter value, or the default
     */
    public String getParameter(String name, String defaultValue) {
        String value = request.getParameter(name);
        return value == null ? defaultValue : value;
    }
}
