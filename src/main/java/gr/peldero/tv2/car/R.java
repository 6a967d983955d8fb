package gr.peldero.tv2.car;

public final class R {
    private R() {}

    public static final class xml {
        /** @xml/automotive_app_desc */
        public static int automotive_app_desc = 2131623936;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131427328;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131034112;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130903046;

        private color() {
        }
    }
}
