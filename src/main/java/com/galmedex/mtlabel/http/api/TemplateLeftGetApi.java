package com.galmedex.mtlabel.http.api;

import r2.e_2;

/**
 * Carries no fields. Only the path from f identifies it.
 */
public final class TemplateLeftGetApi implements e_2 {

    @Override
    @g5.e_2
    public String f() {
        return "MHT/getUserTemplateJson";
    }
}
