package org.galvivo.foundation.callbacks;

/**
 * Implemented by the game's scripts to receive a result on the Unity thread.
 */
public interface UnityBooleanCallback {

    void onComplete(boolean value);
}
