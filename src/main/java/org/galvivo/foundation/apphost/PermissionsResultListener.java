package org.galvivo.foundation.apphost;

/**
 * Receives the results of a permissions request.
 */
public interface PermissionsResultListener {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
