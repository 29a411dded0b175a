// Stand-in for XXPermissions (com.hjq.permissions, not served by a registry): the answer of a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** The permissions that are granted; all = every asked permission is. */
    void onGranted(List<String> permissions, boolean all);

    /** The permissions that are refused; never = the system no longer asks for at least one of them. */
    void onDenied(List<String> permissions, boolean never);
}
