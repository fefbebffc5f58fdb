package app.cylevel.tv;

public final class R {

    public static final class drawable {
        public static int ic_luma = 2131034193;
        public static int sonce_banner = 2131034206;
        public static int tv_banner = 2131034207;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131427328;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131623936;

        private xml() {
        }
    }

    private R() {
    }
}
