/*
 * Stand-in for the TMC foundation's database routes.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");

    private DBRouteConst() {
    }
}
