package org.galvivo.foundation.callbacks;

/**
 * Implemented by the game's scripts to receive a result on the Unity thread.
 */
public interface UnityJsonCallback {

    void onComplete(String json);
}
