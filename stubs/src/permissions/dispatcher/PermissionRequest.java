/*
 * Stand-in for PermissionsDispatcher's PermissionRequest (only its AndroidX releases are served):
 * a pending runtime-permission request that the rationale prompt goes on with or drops.
 */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
