package com.raltavo.phase1;

public final class R {
    public static final class id {
        public static final int btnAccount = 0x7f020000;
        public static final int btnAdmin = 0x7f020001;
        public static final int btnDisconnect = 0x7f020002;
        public static final int btnGroups = 0x7f020003;
        public static final int btnImage = 0x7f020004;
        public static final int btnPackages = 0x7f020005;
        public static final int btnPaired = 0x7f020006;
        public static final int btnReconnect = 0x7f020007;
        public static final int btnScan = 0x7f020008;
        public static final int btnSend = 0x7f020009;
        public static final int btnSms = 0x7f02000a;
        public static final int btnVoice = 0x7f02000b;
        public static final int chatPeerText = 0x7f02000c;
        public static final int contactBox = 0x7f02000d;
        public static final int contactNameInput = 0x7f02000e;
        public static final int contactNumberInput = 0x7f02000f;
        public static final int deviceBox = 0x7f020010;
        public static final int messageInput = 0x7f020011;
        public static final int messagesBox = 0x7f020012;
        public static final int messagesScroll = 0x7f020013;
        public static final int statusText = 0x7f020014;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class drawable {
        public static final int logo = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }
}
