// Plain stand-in of the Facebook SDK's HttpMethod.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
