package com.lanmevio.emerald;

public final class R {
    private R() {}
}
