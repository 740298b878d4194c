package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Any JSON object body (e.g. {}) counts as success; callers only test it against null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DummyResponse {
}
