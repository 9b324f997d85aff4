package com.melvolia.prime;

public final class R {
    private R() {
    }
}
