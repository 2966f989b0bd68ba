package com.tg.bookengine;

public final class R {
    private R() {
    }
}
