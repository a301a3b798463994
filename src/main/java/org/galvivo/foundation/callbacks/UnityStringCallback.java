package org.galvivo.foundation.callbacks;

/**
 * Implemented by the game's scripts to receive a result on the Unity thread.
 */
public interface UnityStringCallback {

    void onComplete(String value);
}
