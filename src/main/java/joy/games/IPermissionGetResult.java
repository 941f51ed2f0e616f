/*
 * Contract through which a permission request reports success or failure, keyed by the request
 * code the caller chose.
 */
package joy.games;

/**
 * Told the outcome of a runtime permission request made through MyPermission.doRequestPermission,
 * with the request code that was given there.
 */
public interface IPermissionGetResult {
    void onPermissionGetOk(int permissionCode);

    void onPermissionGetFaild(int permissionCode);
}
