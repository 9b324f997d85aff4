package com.cydero.unity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's own Unity activity, which the launcher activity builds on.
 */
public class CyderoUnityActivity extends UnityPlayerActivity {
}
