/*
 * HTTP request methods that a controller method mapping can declare.
 */
package org.sydavia.utils.web;

public enum HttpMethod {
    GET, PUT, POST, HEAD, DELETE;
}
