package com.galmedex.mtlabel.http.api;

import r2.e_2;

/**
 * Request with no fields of its own. The path from f is all it carries.
 */
public final class DeleteUserApi implements e_2 {
    @Override
    @g5.e_2
    public String f() {
        return "MHT/deleteUser";
    }
}
