/*
 * Package-private unchecked exception for permissions missing from the manifest: the no-argument
 * form means none are declared, and the other names one permission.
 */
package org.ralvanix.di.permissions;

/**
 * ManifestRegisterException 异常错误
 */
final class ManifestRegisterException extends RuntimeException {

    ManifestRegisterException() {
        super("No permissions are registered in the manifest file");
    }

    ManifestRegisterException(String permission) {
        super(permission + ": Permissions are not registered in the manifest file");
    }
}
