/* Stand-in for the game's native library libh: MainUnityActivity loads it; no method of it is called. */
int h_loaded = 1;
