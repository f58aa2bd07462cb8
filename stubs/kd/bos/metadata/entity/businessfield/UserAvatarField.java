// Stand-in for the host platform: user avatar field design metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<Object> {
}
