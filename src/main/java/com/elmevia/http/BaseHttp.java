/*
 * Empty abstract base extended by HttpClientManager; it declares no members.
 */
package com.elmevia.http;

public abstract class BaseHttp {
}
