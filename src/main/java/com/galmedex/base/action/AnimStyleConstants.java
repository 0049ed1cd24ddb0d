/*
 * Gathers animation style resource ids in one place. The interface holds three plain int
 * constants, and the nested AnimStyleProvider exposes six more through getters on a single shared
 * instance, which is also reachable as AnimStyleConstants.INSTANCE. Nothing is computed; every
 * value is fixed when the class loads.
 */
package com.galmedex.base.action;

import com.galmedex.base.R;

import org.jetbrains.annotations.NotNull;

public interface AnimStyleConstants {

    final class AnimStyleProvider {
        /**
         * The private constructor makes INSTANCE the only AnimStyleProvider there is.
         */
        private AnimStyleProvider() {
        }

        private static final int SCALE_STYLE = R.style.ScaleAnimStyle;
        private static final int IOS_STYLE = R.style.IOSAnimStyle;
        private static final int TOP_STYLE = R.style.TopAnimStyle;
        private static final int BOTTOM_STYLE = R.style.BottomAnimStyle;
        private static final int LEFT_STYLE = R.style.LeftAnimStyle;
        private static final int RIGHT_STYLE = R.style.RightAnimStyle;

        /**
         * INVALID_STYLE and NONE_STYLE re-export -1 and 0 from the enclosing interface under other
         * names.
         */
        public static final int INVALID_STYLE = DEFAULT_STYLE;
        public static final int NONE_STYLE = NO_STYLE;
        /**
         * The qualifier is needed because a bare TOAST_STYLE here would name the field being
         * declared, which is an illegal self-reference.
         */
        public static final int TOAST_STYLE = AnimStyleConstants.TOAST_STYLE;

        public static final AnimStyleProvider INSTANCE = new AnimStyleProvider();

        public final int getScaleStyle() {
            return SCALE_STYLE;
        }

        public final int getIosStyle() {
            return IOS_STYLE;
        }

        public final int getTopStyle() {
            return TOP_STYLE;
        }

        public final int getBottomStyle() {
            return BOTTOM_STYLE;
        }

        public final int getLeftStyle() {
            return LEFT_STYLE;
        }

        public final int getRightStyle() {
            return RIGHT_STYLE;
        }
    }

    int DEFAULT_STYLE = -1;

    int NO_STYLE = 0;
    int TOAST_STYLE = android.R.style.Animation_Toast;

    @NotNull AnimStyleProvider INSTANCE = AnimStyleProvider.INSTANCE;
}
