package com.zaltetia.shared;

public final class R {
    private R() {}
}
