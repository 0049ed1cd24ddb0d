package com.galmedex.mtlabel.http.api;

import com.galmedex.mtlabel.ui.model.LogoModel;

import g5.f_2;

import java.util.List;

import r2.e_2;

public final class LogoApi implements e_2 {

    @Override
    @g5.e_2
    public String f() {
        return "MHT/userShowLogo";
    }

    /**
     * Response holder. Both fields may be null when absent.
     */
    public static final class Bean {

        @f_2
        private List<LogoModel> content;

        @f_2
        private String menuName;

        @f_2
        public final List<LogoModel> getContent() {
            return content;
        }

        @f_2
        public final String getMenuName() {
            return menuName;
        }

        /**
         * The setter stores the list reference it is given.
         */
        public final void setContent(@f_2 List<LogoModel> content) {
            this.content = content;
        }

        public final void setMenuName(@f_2 String menuName) {
            this.menuName = menuName;
        }
    }
}
