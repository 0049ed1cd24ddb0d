package com.galmedex.mtlabel.http.api;

import r2.e_2;

/**
 * Carries no fields. The path from f alone identifies the request.
 */
public final class FontApi implements e_2 {
    @Override
    @g5.e_2
    public String f() {
        return "MHT/selTempFontAll";
    }
}
