/*
 * Holds integer resource ids for the app's colour, launcher icon, theme and network security
 * config, grouped in nested holder classes that cannot be instantiated; the fields are static but
 * not final.
 */
package ae.jalrodor.tclogger;

/**
 * Resource ids of the app's packaged resources.
 */
public final class AppResources {
    private AppResources() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int Theme = 0x7f0e00f4;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f100000;
    }
}
