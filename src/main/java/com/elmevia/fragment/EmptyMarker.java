package com.elmevia.fragment;

// 空白标识
public final class EmptyMarker {
}
