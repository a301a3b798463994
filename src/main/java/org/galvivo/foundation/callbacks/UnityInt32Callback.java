package org.galvivo.foundation.callbacks;

/**
 * Implemented by the game's scripts to receive a result on the Unity thread.
 */
public interface UnityInt32Callback {

    void onComplete(int value);
}
