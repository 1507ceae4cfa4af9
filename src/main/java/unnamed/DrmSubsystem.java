/*
 * Acts as the factory the rest of the code asks for DrmMediaPlayer instances.
 */
package unnamed;

/**
 * The DRM subsystem an app initializes once; it hands out the players.
 */
public interface DrmSubsystem {

    DrmMediaPlayer createPlayer();
}
