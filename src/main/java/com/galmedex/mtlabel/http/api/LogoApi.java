/*
 * Pairs a fixed request path with Bean, which holds a menu name and a list of LogoModel entries.
 */
package com.galmedex.mtlabel.http.api;

import com.galmedex.mtlabel.ui.model.LogoModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import com.hjq.http.config.IRequestApi;

public final class LogoApi implements IRequestApi {

    @Override
    @NotNull
    public String getApi() {
        return "MHT/userShowLogo";
    }

    /**
     * Both fields start null until they are set.
     */
    public static final class Bean {

        @Nullable
        private List<LogoModel> content;

        @Nullable
        private String menuName;

        @Nullable
        public final List<LogoModel> getContent() {
            return content;
        }

        @Nullable
        public final String getMenuName() {
            return menuName;
        }

        /**
         * The list reference is kept as passed, so later changes by the caller show through
         * getContent; null is allowed.
         */
        public final void setContent(@Nullable List<LogoModel> content) {
            this.content = content;
        }

        public final void setMenuName(@Nullable String menuName) {
            this.menuName = menuName;
        }
    }
}
