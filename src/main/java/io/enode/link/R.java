package io.enode.link;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int linkkit_baseline_close_24 = 2131165366;
        public static final int linkkit_baseline_lock_24 = 2131165367;
        private drawable() {}
    }

    public static final class id {
        public static final int linkkitClose;
        public static final int linkkitLock;
        public static final int linkkitProgressBar;
        public static final int linkkitToolbar;
        public static final int linkkitToolbarTitle;
        public static final int linkkitWebView;

        static {
            linkkitClose = 2131230974;
            linkkitLock = 2131230975;
            linkkitProgressBar = 2131230976;
            linkkitToolbar = 2131230977;
            linkkitToolbarTitle = 2131230978;
            linkkitWebView = 2131230979;
        }

        private id() {}
    }

    public static final class layout {
        public static final int activity_linkkit;
        public static final int view_linkkit_spinner;

        static {
            activity_linkkit = 2131427356;
            view_linkkit_spinner = 2131427439;
        }

        private layout() {}
    }

    public static final class raw {
        public static final int polyfill;

        static {
            polyfill = 2131689474;
        }

        private raw() {}
    }

    public static final class string {
        public static final int linkkitBluetoothDialogTitle;

        static {
            linkkitBluetoothDialogTitle = 2131755089;
        }

        private string() {}
    }
}
