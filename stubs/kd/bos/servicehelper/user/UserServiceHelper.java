// Stand-in for the host platform: the current user and user records (entity bos_user, main org in field "mainorg").
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The pk of the user's main org (bos_user.mainorg), 0 when the user or the org is not set. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject[] users = DataStore.loadByPks("bos_user", userId);
        return users.length == 0 ? 0L : users[0].getLong("mainorg_id");
    }
}
