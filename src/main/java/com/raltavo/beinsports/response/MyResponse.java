/*
 * Carries a raw reply: each header name mapped to its list of values, plus the unparsed body text.
 */
package com.raltavo.beinsports.response;

import java.util.List;
import java.util.Map;

public class MyResponse {

    public Map<String, List<String>> headersFields; // Headers
    public String json; // Body

    public MyResponse() {
    }

}
