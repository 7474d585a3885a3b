/*
 * Receives a permission request's outcome: the permissions asked for and their grant results.
 */
package com.pelnobex.campusm.listener;

public interface OnPermissionRequestListener {
    void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
