package com.tormelin.component.pay.base;

public final class R {
    private R() {/*Do Nothing*/}

    public final static class style {
        private style() {/*Do Nothing*/}

        public static final int CDCPayTheme = 2131951911;

        public static final int CDCPayTheme_Translucent = 2131951912;

        public static final int CDCPayTheme_Translucent_NoAnimation = 2131951913;
    }
}
