package com.tormelin.component.nsec;

public final class R {
    private R() {/*Do Nothing*/}
}
