package com.evsalix.mpokoratombejuly;

/**
 * The screen only holds and clears a reference of this type; loading is done by
 * AudioCacheLoader.
 */
public class AudioCacheLoadTask {
}
