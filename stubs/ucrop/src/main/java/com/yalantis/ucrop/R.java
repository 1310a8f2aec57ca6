/*
 * Stand-in for uCrop's library R (see pom.xml): the ids the app uses. The stand-in's views and menu
 * are built in code and given these ids.
 */
package com.yalantis.ucrop;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int menu_crop = 0x7e010001;
        public static int ucrop = 0x7e010002;
    }
}
