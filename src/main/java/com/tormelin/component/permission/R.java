package com.tormelin.component.permission;

public final class R {
    private R() {/*Do Nothing*/}
}
