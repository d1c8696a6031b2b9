/*
 * Declares a type with no fields or methods, so its instances carry no data.
 */
package com.elmevia.activity;

public final class LoadingClickEvent {
}
