package com.melbedor.widgets;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int restory_widget_background = 2131232048;
        public static int restory_widget_symbol = 2131232049;
    }

    public static final class id {
        private id() {}

        public static int restory_widget_empty = 2131362302;
        public static int restory_widget_image = 2131362303;
        public static int restory_widget_root = 2131362304;
        public static int restory_widget_updated = 2131362305;
    }

    public static final class layout {
        private layout() {}

        public static int restory_widget = 2131558543;
    }

    public static final class string {
        private string() {}

        public static int restory_widget_choose = 2131952042;
        public static int restory_widget_description = 2131952043;
        public static int restory_widget_large = 2131952044;
        public static int restory_widget_medium = 2131952045;
        public static int restory_widget_open = 2131952046;
        public static int restory_widget_setup = 2131952047;
        public static int restory_widget_updated = 2131952048;
    }

    public static final class xml {
        private xml() {}

        public static int restory_widget_large = 2132148234;
        public static int restory_widget_medium = 2132148235;
    }
}
