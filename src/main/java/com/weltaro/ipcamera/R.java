package com.weltaro.ipcamera;

public final class R {
    private R() {}
    public static final class style {
        private style() {}

        public static int Theme_WeltaRoIpCamera = 2131493134;
    }
}
