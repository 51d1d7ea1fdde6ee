package com.solbevio.meallog;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099702;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131230815;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}

        public static int Theme_MealLog = 2131689743;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131820544;
    }
}
