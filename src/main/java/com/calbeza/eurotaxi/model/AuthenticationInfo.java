package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationInfo {

    @JsonProperty("authToken")
    public String authToken;

    @JsonProperty("url")
    public String url;

    @JsonProperty("message")
    public String message;

    @JsonProperty("code")
    public String code;

    /**
     * Case-sensitive. A response without "code" leaves it null, and then this is false.
     */
    public boolean isUpdateMandatory() {
        return "UpdateApp".equals(code);
    }
}
