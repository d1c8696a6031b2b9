/*
 * Holds the shared HttpClientManager, built when this class first initializes.
 */
package com.elmevia.http;

final class HttpClientHolder {
    static final HttpClientManager instance = new HttpClientManager();
}
